/*
 * Jackson maps a failure response's JSON onto these public fields. Unknown properties are skipped
 * instead of failing the read, and null fields are left out when it is written.
 */
package de.fenneza.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The body the API answers a failed request with: the HTTP status and the message of the
 * failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ApiFailureMessage implements Serializable {

	private static final long serialVersionUID = -5207637384212846327L;

	public Integer status;
	public String message;

}

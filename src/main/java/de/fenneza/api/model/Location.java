/*
 * Coordinates held as boxed Doubles, so a missing value stays null and is left out of written JSON
 * instead of becoming 0.0.
 */
package de.fenneza.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Location implements Serializable {

	private static final long serialVersionUID = -790137147350108867L;

	public Double longitude;
	public Double latitude;

}

/*
 * An event a picture belongs to, with name, description and start and end days without a time of
 * day; unknown JSON keys are ignored and null fields are omitted.
 */
package de.fenneza.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Event implements Serializable {

	private static final long serialVersionUID = -1081439707370772464L;

	public String name;
	public String description;
	public LocalDate start;
	public LocalDate end;

}

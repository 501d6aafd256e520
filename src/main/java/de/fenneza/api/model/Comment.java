/*
 * A comment on a picture, with time, text, name and URL; unknown JSON keys are ignored on read,
 * and null or empty fields are left out on write.
 */
package de.fenneza.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class Comment implements Serializable {

	private static final long serialVersionUID = -1996955911400479048L;

	public DateTime createdOn;
	public String content;
	public String name;
	public String url;

}

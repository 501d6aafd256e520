/*
 * JSON form of an API user, with picture counts, membership dates and the latest public picture
 * nested as a Picture. Unknown keys are ignored on read; null fields are dropped on write and keys
 * are written alphabetically.
 */
package de.fenneza.api.model;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.LocalDate;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class User implements Serializable {

	private static final long serialVersionUID = -8546427314085865481L;

	public String login;
	public String name;
	public String firstName;
	public Integer level;
	public Integer numPictures;
	public Integer numPublicPictures;
	public Integer numContinuousPictures;
	public LocalDate memberSince;
	public LocalDate continuousSince;
	public Long consistency;
	public Picture latestPublicPicture;
	public Map<String, String> links;

}

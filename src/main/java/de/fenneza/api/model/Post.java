/*
 * A post attached to a picture, with visibility, timestamps and text; null fields are left out of
 * written JSON.
 */
package de.fenneza.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Post implements Serializable {

	private static final long serialVersionUID = -1000094327846555829L;

	/**
	 * Jackson matches these by constant name, so the JSON must use exactly these spellings.
	 */
	public static enum Visibility {
		privatePost,
		onlyForFriends,
		publicPost
	}

	public Visibility visibility;
	public DateTime createdOn;
	public DateTime modifiedOn;
	public String content;

}

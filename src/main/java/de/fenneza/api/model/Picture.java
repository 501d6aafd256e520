/*
 * Holds one picture as read from and written to the API's JSON, plus permalink and image URLs
 * built from ApiInfo.baseUrl. Only public fields are mapped and getters and setters are not, so
 * the URL methods never appear as JSON properties. Null fields, and for the annotated collections
 * also empty ones, are left out, and keys are written in alphabetical order.
 */
package de.fenneza.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import de.fenneza.api.ApiInfo;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Picture implements Serializable {

	private static final long serialVersionUID = 227993171362221805L;

	public Integer id;
	public DateTime createdOn;
	public DateTime modifiedOn;
	public String timeZone;
	public DateTime takenOn;
	/**
	 * Named "public" in JSON, which Java can't use as a field name.
	 */
	@JsonProperty("public")
	public boolean publicPicture;
	public LocalDate day;
	public Double rating;
	public String mood;
	public String age;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<Map<String, String>> tags;
	public User user;
	public Event event;
	public Location location;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<Comment> comments;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<Post> posts;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public Map<String, String> exifData;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<Tweet> tweets;
	public boolean expired;
	public boolean largeImageAvailable;

	/**
	 * Needs user and day to be set. The year is padded to four digits and month and day to two, so
	 * month 3 and day 5 give baseUrl, then the login, then "/03/05" after the year.
	 */
	public String getPermalink() {
		return String.format("%s/%s/%04d/%02d/%02d",
				ApiInfo.baseUrl, user.login, day.getYear(), day.getMonthOfYear(),
				day.getDayOfMonth());
	}

	public String getThumbnailUrl() {
		return getImageUrlImpl("s");
	}

	public String getImageUrl() {
		return getImageUrlImpl("m");
	}

	public String getLargeImageUrl() {
		return getImageUrlImpl("l");
	}

	/**
	 * size is the letter the callers pass (s, m or l); id 12 with "m" gives baseUrl +
	 * "/api/images/m/12.jpg".
	 */
	private String getImageUrlImpl(String size) {
		return String.format("%s/api/images/%s/%d.jpg",
				ApiInfo.baseUrl, size, id);
	}

}

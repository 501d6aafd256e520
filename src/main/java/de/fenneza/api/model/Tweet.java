/*
 * A tweet linked to a picture, with text, publication time, source and an optional Location;
 * unknown JSON keys are ignored and null fields are omitted.
 */
package de.fenneza.api.model;

import java.io.Serializable;
import java.math.BigInteger;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Tweet implements Serializable {

	private static final long serialVersionUID = -6380136780852528702L;

	/**
	 * BigInteger takes a status id of any length.
	 */
	public BigInteger twitterStatusId;
	public String content;
	public DateTime publicationDate;
	public String source;
	public Location location;

}

/*
 * Checks the JSON mapping of pictures and users through the app's shared ObjectMapper: dates are
 * read and written as text, the public key maps to publicPicture, null fields are dropped, and the
 * picture's URLs are built from ApiInfo.baseUrl. A second test checks that Joda-Time resolves
 * zones through FastDateTimeZoneProvider and agrees with java.util.TimeZone on Berlin's offsets
 * and transitions.
 */
package de.fenneza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenneza.FenneZa;
import de.fenneza.api.model.Picture;
import de.fenneza.api.model.User;
import de.fenneza.utils.FastDateTimeZoneProvider;

import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelTest {

	/**
	 * The timestamps are UTC text with milliseconds, the same form the write side is expected to
	 * produce below.
	 */
	private static final String PICTURE = "{\"id\":42,\"public\":true,\"day\":\"2013-06-02\","
			+ "\"createdOn\":\"2013-06-02T18:30:00.000Z\",\"largeImageAvailable\":true,\"future\":1,"
			+ "\"user\":{\"login\":\"anna\",\"firstName\":\"Anna\",\"level\":2,\"memberSince\":\"2012-01-31\"},"
			+ "\"comments\":[{\"content\":\"nice\",\"createdOn\":\"2013-06-03T08:00:00.000Z\"}]}";

	@Test
	public void picturesAndUsersTravelAsJsonWithDatesAsText() throws Exception {
		Picture picture = FenneZa.objectMapper.readValue(PICTURE, Picture.class);
		assertEquals(Integer.valueOf(42), picture.id);
		assertTrue(picture.publicPicture);
		assertTrue(picture.largeImageAvailable);
		assertEquals(new LocalDate(2013, 6, 2), picture.day);
		// Comparing milliseconds keeps the check independent of the zone the parsed DateTime
		// carries.
		assertEquals(new DateTime(2013, 6, 2, 18, 30, DateTimeZone.UTC).getMillis(), picture.createdOn.getMillis());
		assertEquals("nice", picture.comments.get(0).content);
		User user = picture.user;
		assertEquals("anna", user.login);
		assertEquals(Integer.valueOf(2), user.level);
		assertEquals(new LocalDate(2012, 1, 31), user.memberSince);

		// Reading the written JSON back as a plain map exposes the raw key names and text values
		// instead of the model's field names.
		Map<String, Object> written = FenneZa.objectMapper.readValue(FenneZa.objectMapper.writeValueAsString(picture),
				new TypeReference<Map<String, Object>>() {
				});
		assertEquals(Boolean.TRUE, written.get("public"));
		assertFalse(written.containsKey("publicPicture"));
		assertEquals("2013-06-02T18:30:00.000Z", written.get("createdOn"));
		assertFalse("null fields are left out", written.containsKey("mood"));
		assertEquals("anna", ((Map<?, ?>) written.get("user")).get("login"));
		// A round trip of the user alone checks that memberSince survives being written and read
		// as a LocalDate.
		assertEquals(user.memberSince, FenneZa.objectMapper.readValue(FenneZa.objectMapper.writeValueAsString(user), User.class).memberSince);

		// The permalink is built from the login and the picture's day split into year, month and
		// day. The image URLs differ only in the size letter s, m or l before the id.
		assertEquals(ApiInfo.baseUrl + "/anna/2013/06/02", picture.getPermalink());
		assertEquals(ApiInfo.baseUrl + "/api/images/s/42.jpg", picture.getThumbnailUrl());
		assertEquals(ApiInfo.baseUrl + "/api/images/m/42.jpg", picture.getImageUrl());
		assertEquals(ApiInfo.baseUrl + "/api/images/l/42.jpg", picture.getLargeImageUrl());
		assertEquals("1.0", ApiInfo.version);
	}

	@Test
	public void timeZonesComeFromJavaUtilTimeZone() {
		assertTrue(DateTimeZone.getProvider() instanceof FastDateTimeZoneProvider);
		DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
		TimeZone expected = TimeZone.getTimeZone("Europe/Berlin");
		// Noon UTC in mid-January and in mid-July 2013 falls in Berlin's winter and summer time,
		// one and two hours ahead of UTC.
		long winter = new DateTime(2013, 1, 15, 12, 0, DateTimeZone.UTC).getMillis();
		long summer = new DateTime(2013, 7, 15, 12, 0, DateTimeZone.UTC).getMillis();
		assertEquals(expected.getOffset(winter), berlin.getOffset(winter));
		assertEquals(expected.getOffset(summer), berlin.getOffset(summer));
		assertEquals(3600000, berlin.getOffset(winter));
		assertEquals(7200000, berlin.getOffset(summer));
		assertEquals(3600000, berlin.getStandardOffset(summer));
		// the change to summer time on 31 March 2013, 01:00 UTC
		long spring = new DateTime(2013, 3, 31, 1, 0, DateTimeZone.UTC).getMillis();
		assertEquals(spring, berlin.nextTransition(winter));
		assertEquals(spring - 1, berlin.previousTransition(summer));
		// 12:00 UTC plus the two-hour summer offset gives 14:00 local time.
		assertEquals("2013-07-15T14:00:00.000+02:00", new DateTime(summer, berlin).toString());
		assertEquals(DateTimeZone.UTC, DateTimeZone.forID("UTC"));
	}

}

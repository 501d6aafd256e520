/*
 * Serves Joda-Time zones that are built on java.util.TimeZone and java.time rules. The set of ids
 * is computed once from the platform list plus UTC. getZone checks each id against that set and
 * wraps every known id in a new TimeZoneDateTimeZone. That wrapper answers offsets from the
 * TimeZone, and standard offsets and transitions from the matching ZoneRules, converting seconds
 * into Joda's milliseconds.
 */
package de.fenneza.utils;

import java.time.Instant;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 * Answers Joda-Time's zone lookups from the platform's java.util.TimeZone data instead of
 * Joda-Time's own compiled zone files, which are slow to load.
 */
public class FastDateTimeZoneProvider implements Provider {

	private static final Set<String> AVAILABLE_IDS;

	static {
		Set<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		// Joda-Time rejects a provider that doesn't list UTC and return its own UTC constant for
		// that id, which getZone does. The set ignores the entry if the platform already lists it.
		ids.add("UTC");
		AVAILABLE_IDS = Collections.unmodifiableSet(ids);
	}

	@Override
	public Set<String> getAvailableIDs() {
		return AVAILABLE_IDS;
	}

	/**
	 * Returns null for an id the platform doesn't know.
	 */
	@Override
	public DateTimeZone getZone(String id) {
		if ("UTC".equals(id)) {
			return DateTimeZone.UTC;
		}
		// A null id gets past the UTC check and is turned away here.
		if (id == null || !AVAILABLE_IDS.contains(id)) {
			return null;
		}
		// Each call makes a new wrapper; equals compares ids, so two wrappers for the same zone
		// are equal.
		return new TimeZoneDateTimeZone(TimeZone.getTimeZone(id));
	}

	/**
	 * A Joda zone whose offsets and transitions are those of a java.util.TimeZone.
	 */
	private static class TimeZoneDateTimeZone extends DateTimeZone {

		private static final long serialVersionUID = 2813657142405672541L;

		private final TimeZone timeZone;
		private final ZoneRules rules;

		TimeZoneDateTimeZone(TimeZone timeZone) {
			super(timeZone.getID());
			this.timeZone = timeZone;
			this.rules = timeZone.toZoneId().getRules();
		}

		@Override
		public String getNameKey(long instant) {
			return timeZone.getDisplayName(timeZone.inDaylightTime(new Date(instant)), TimeZone.SHORT, Locale.ENGLISH);
		}

		@Override
		public int getOffset(long instant) {
			return timeZone.getOffset(instant);
		}

		@Override
		public int getStandardOffset(long instant) {
			// ZoneRules works in seconds. Berlin in July has a standard offset of 3600 s, which is
			// answered as 3600000 ms even though daylight saving adds another hour.
			return rules.getStandardOffset(Instant.ofEpochMilli(instant)).getTotalSeconds() * 1000;
		}

		@Override
		public boolean isFixed() {
			return rules.isFixedOffset();
		}

		@Override
		public long nextTransition(long instant) {
			ZoneOffsetTransition transition = rules.nextTransition(Instant.ofEpochMilli(instant));
			// When no later transition exists, as in a fixed zone, Joda expects the given instant
			// back.
			return transition == null ? instant : transition.toEpochSecond() * 1000;
		}

		/**
		 * As in Joda-Time's own zones, answers the last millisecond before the transition.
		 */
		@Override
		public long previousTransition(long instant) {
			// ZoneRules only looks strictly before the instant it is given. Adding a millisecond
			// lets a transition that falls exactly on the given instant count as previous. For
			// Berlin in July this finds the change on 31 March 2013 at 01:00 UTC and answers one
			// millisecond earlier.
			ZoneOffsetTransition transition = rules.previousTransition(Instant.ofEpochMilli(instant + 1));
			return transition == null ? instant : transition.toEpochSecond() * 1000 - 1;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof TimeZoneDateTimeZone && getID().equals(((TimeZoneDateTimeZone) object).getID());
		}

	}

}

package de.fenneza.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ApiInfo {

	/**
	 * Read once when the class loads, from the bundled version properties; may be null.
	 */
	public static final String version;

	/**
	 * The API's base URL, from the system property de.fenneza.api.url; the live service by default.
	 */
	public static final String baseUrl = System.getProperty("de.fenneza.api.url", "https://fenneza.de");

	static {
		Properties versionProperties = new Properties();

		try {
			InputStream in = ApiInfo.class
					.getResourceAsStream("/de/fenneza/api/version.properties");
			if (in != null) {
				try {
					versionProperties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// The version stays null if the properties are missing or can't be read.
		}

		version = versionProperties.getProperty("de.fenneza.api.version");
	}

}

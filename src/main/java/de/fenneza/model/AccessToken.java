/*
 * Holds an access token's username, value, lifetime in seconds and refresh value as public final
 * fields set once by the constructor.
 */
package de.fenneza.model;

/**
 * Container for access token information.
 *
 */
public class AccessToken {
	public final String username;
	public final String value;
	public final int expiresInSeconds;
	public final String refreshWith;

	public AccessToken(String username, String value, int expiresInSeconds, String refreshWith) {
		super();
		this.username = username;
		this.value = value;
		this.expiresInSeconds = expiresInSeconds;
		this.refreshWith = refreshWith;
	}
}

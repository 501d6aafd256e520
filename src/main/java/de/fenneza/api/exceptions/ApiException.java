/*
 * Carries the HTTP status next to the message, so callers can react to a failed API call by its
 * code.
 */
package de.fenneza.api.exceptions;

/**
 * A failure the API reports with an HTTP status and a message.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 6613954231856734522L;

	public final int status;

	public ApiException(int status, String message) {
		super(message);
		this.status = status;
	}

}

/*
 * Fixed 404 ApiException for a login that doesn't exist or that the caller may not view, so
 * callers pass no arguments.
 */
package de.fenneza.api.exceptions;

public class UserNotFoundException extends ApiException {

	private static final long serialVersionUID = -3947509936317211583L;

	public UserNotFoundException() {
		super(
				404,
				"A user with the given login doesn't exist or you're not allowed to view this user");
	}

}

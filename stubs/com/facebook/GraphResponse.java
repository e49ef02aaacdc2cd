/* Stand-in for the Facebook SDK's GraphResponse (not served). */
package com.facebook;

public class GraphResponse {
	private final FacebookException mError;

	GraphResponse(FacebookException error) {
		mError = error;
	}

	/**
	 * This gives a FacebookException, where the SDK's getError gives a FacebookRequestError.
	 */
	public FacebookException getError() {
		return mError;
	}
}

/* Stand-in for the Facebook SDK (its POMs need packages that are not served). */
package com.facebook;

public final class FacebookSdk {
	public static String getSdkVersion() {
		// A fixed text, where the SDK gives its real version number.
		return "stand-in";
	}
}

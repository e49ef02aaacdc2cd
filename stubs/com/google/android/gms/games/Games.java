/*
 * Stand-in for Google Play Games' Games (not served): the player is the account the client
 * signed in with.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static class Players {
		public static String getCurrentPlayerId(GoogleApiClient client) {
			// Gives the account name, not a Play Games player id.
			return client.getAccountName();
		}
	}

	public static void signOut(GoogleApiClient client) {
		client.signOut();
	}
}

/*
 * Stand-in for Google Play services' games API (see GoogleApiClient): the stand-in player,
 * whose name and id the host may set here, is the current player of a connected client.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {

	public static final Api<GamesOptions> API = new Api<GamesOptions>("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static String standInPlayerName = "Stand-in Player";
	public static String standInPlayerId = "g1000";

	public static final class GamesOptions {
		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public GamesOptions build() {
				return new GamesOptions();
			}
		}
	}

	public static final class Players {
		/** The stand-in player while the client is connected, else null. */
		public static Player getCurrentPlayer(GoogleApiClient client) {
			if (!client.isConnected())
				return null;
			final String name = standInPlayerName;
			final String id = standInPlayerId;
			return new Player() {
				public String getDisplayName() {
					return name;
				}

				public String getPlayerId() {
					return id;
				}
			};
		}
	}

	/**
	 * Does nothing in this stub; the real call signs the player out and returns a pending result.
	 */
	public static void signOut(GoogleApiClient client) {
	}
}

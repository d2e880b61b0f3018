/* Stand-in for Google Play services' games API (see Games): a player. */
package com.google.android.gms.games;

public interface Player {
	String getDisplayName();

	String getPlayerId();
}

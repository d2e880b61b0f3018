/*
 * A static facade: getMyProfile logs the call, hands the listener to the SocialGoogleImpl
 * singleton and logs the return, and the player's profile reaches only the listener.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialGoogleImpl;

/** Google Play Games for the game: the signed-in player. */
public class SocialGoogle {

	public static final String TAG = SocialGoogle.class.getSimpleName();

	/**
	 * A DataModel, so toJSON leaves out a null playerName or playerId.
	 */
	public static class ProfileGooglePlay extends DataModel {
		public String playerName;
		public String playerId;
	}

	public interface ProfileListener {
		void onProfile(ResultAPI result, ProfileGooglePlay profile);
	}

	/** Signs the player in to Play Games first when the server allows it. */
	public static void getMyProfile(ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialGoogleImpl.getInstance().getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}
}

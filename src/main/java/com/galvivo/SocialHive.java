/*
 * Static facade over the SocialHiveImpl singleton for the Hive social service. Each method logs
 * its call, hands its arguments on unchanged and logs the return, and the outcome reaches the
 * caller only through the listener. The models are DataModels, so they serialize with toJSON and
 * are read back with Android.fromJSON.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl;

import java.util.List;

/**
 * The Hive social service: the player's profile, friends, messages and invitations, and the
 * Hive web dialog.
 */
public class SocialHive {

	public static final String TAG = SocialHive.class.getSimpleName();

	/**
	 * The chosen constant reaches the log by its name, for example IN_GAME.
	 */
	public enum FriendType {
		ALL_GAME, IN_GAME, OUT_GAME, INVITED
	}

	public enum HiveDialogType {
		HOME, INQUIRY
	}

	/**
	 * The booleans default to false, so a profile read from JSON without testAccount or cached has
	 * both false.
	 */
	public static class ProfileHive extends DataModel {
		public String vid;
		public String uid;
		public String identifier;
		public String userName;
		public String email;
		public String facebookId;
		public String profileImageUrl;
		public String country;
		public String birthday;
		public String gender;
		public String comment;
		public boolean testAccount;
		public boolean cached;
	}

	/** A message to the player of the uid. */
	public static class MessageContent extends DataModel {
		public String vid;
		public String uid;
		public String message;
		public String imageUrl;
		public String thumbnailUrl;
		public boolean usePush;

		/**
		 * Android.fromJSON builds models through a no-argument constructor, so this one must stay.
		 */
		public MessageContent() {
		}

		/**
		 * Arguments go to fields in declaration order; usePush is the only one that can't be null.
		 */
		public MessageContent(String vid, String uid, String message, String imageUrl, String thumbnailUrl, boolean usePush) {
			this.vid = vid;
			this.uid = uid;
			this.message = message;
			this.imageUrl = imageUrl;
			this.thumbnailUrl = thumbnailUrl;
			this.usePush = usePush;
		}
	}

	public static class SocialBadge extends DataModel {
		public int messageCount;
	}

	public interface ProfileListener {
		/**
		 * getMyProfile, setMyProfile and getFriends all answer through this listener with a list.
		 */
		void onProfile(ResultAPI result, List<ProfileHive> profileList);
	}

	public interface SendMessageListener {
		void onSendMessage(ResultAPI result);
	}

	public interface ShowHiveDialogListener {
		void onShowHiveDialog(ResultAPI result);
	}

	public static void getMyProfile(ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl.getInstance().getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void setMyProfile(String displayName, ProfileListener listener) {
		// Unlike the other methods, this one logs a value of the request: the display name.
		Logger.apiCalledLog(TAG, String.format("displayName = %s, listener = %s", displayName, listener));
		SocialHiveImpl.getInstance().setMyProfile(displayName, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void getFriends(FriendType friendType, ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType, listener));
		SocialHiveImpl.getInstance().getFriends(friendType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void sendMessage(MessageContent messageContent, SendMessageListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl.getInstance().sendMessage(messageContent, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Takes the same MessageContent model as sendMessage.
	 */
	public static void sendInvitationMessage(MessageContent inviteContents, SendMessageListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl.getInstance().sendInvitationMessage(inviteContents, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void showHiveDialog(HiveDialogType hiveDialogType, String vid, ShowHiveDialogListener listener) {
		// vid is passed on but not logged.
		Logger.apiCalledLog(TAG, String.format("hiveDialogType = %s, listener = %s", hiveDialogType, listener));
		SocialHiveImpl.getInstance().showHiveDialog(hiveDialogType, vid, listener);
		Logger.apiReturnLog(TAG, "");
	}
}

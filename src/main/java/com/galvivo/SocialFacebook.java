/*
 * Static facade over the SocialFacebookImpl singleton: each method logs the call, passes its
 * arguments on unchanged and logs the return. Results reach the caller only through the listener.
 * Only the listener is logged, never the message, invitation or post contents.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialFacebookImpl;

import java.util.List;

/** Facebook for the game: the player's profile and friends, messages, invitations and posts. */
public class SocialFacebook {

	public static final String TAG = SocialFacebook.class.getSimpleName();

	/**
	 * A DataModel, so toJSON leaves out whichever of facebookId, userName and profileImageUrl is
	 * null.
	 */
	public static class ProfileFacebook extends DataModel {
		public String facebookId;
		public String userName;
		public String profileImageUrl;
	}

	/** A message or an invitation to the Facebook users of the ids. */
	public static class SocialFacebookMessage extends DataModel {
		public List<String> recipients;
		public String title;
		public String message;
	}

	/** A link posted to the player's timeline. */
	public static class SocialFacebookPostContents extends DataModel {
		public String contentURL;
		public String contentTitle;
		public String contentDescription;
	}

	public interface ProfileListener {
		/**
		 * getMyProfile and getFriends both answer through this listener, each with a list.
		 */
		void onProfile(ResultAPI result, List<ProfileFacebook> profileList);
	}

	public interface SendMessageFacebookListener {
		void onSendMessageFacebook(ResultAPI result);
	}

	public interface ShowInvitationDialogListener {
		void onShowInvitationDialog(ResultAPI result, List<String> invitedUserList);
	}

	public interface PostFacebookListener {
		void onPostFacebook(ResultAPI result);
	}

	public static void getMyProfile(ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void getFriends(ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().getFriends(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void sendMessageFacebook(SocialFacebookMessage message, SendMessageFacebookListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().sendMessageFacebook(message, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Takes the same SocialFacebookMessage model as sendMessageFacebook.
	 */
	public static void showInvitationDialog(SocialFacebookMessage inviteContents, ShowInvitationDialogListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().showInvitationDialog(inviteContents, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * The listener gets only a ResultAPI back, with nothing about the post itself.
	 */
	public static void postFacebook(SocialFacebookPostContents postContents, PostFacebookListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().postFacebook(postContents, listener);
		Logger.apiReturnLog(TAG, "");
	}
}

/*
 * Static entry points that log the call, hand it to the PushImpl singleton and log the return. The
 * outcome reaches the listener, not the caller, so nothing is known when these methods return.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.PushImpl;

/** Local notifications that the game schedules, and the player's agreement to remote push. */
public class Push {

	public static final String TAG = Push.class.getSimpleName();

	/** A notification shown after seconds from when it is registered. */
	public static class LocalPush extends DataModel {
		/**
		 * This is the id that unregisterLocalPush takes to cancel the notice.
		 */
		public int noticeId;
		public String title;
		public String msg;
		public long after;
	}

	/** Whether the player takes notices, and notices at night. */
	public static class RemotePush extends DataModel {
		public boolean isAgreeNotice;
		public boolean isAgreeNight;

		/**
		 * Leaves both agreements false, and gives Android.fromJSON the no-argument constructor it
		 * needs.
		 */
		public RemotePush() {
		}

		public RemotePush(boolean isAgreeNotice, boolean isAgreeNight) {
			this.isAgreeNotice = isAgreeNotice;
			this.isAgreeNight = isAgreeNight;
		}
	}

	public interface LocalPushListener {
		void onRegisterLocalPush(ResultAPI result, LocalPush localPush);
	}

	public interface RemotePushListener {
		void onPushToken(ResultAPI result, RemotePush remotePush);
	}

	public static void registerLocalPush(LocalPush localPush, LocalPushListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		PushImpl.getInstance().registerLocalPush(localPush, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Takes the noticeId that was given when the notice was registered.
	 */
	public static void unregisterLocalPush(int noticeId) {
		Logger.apiCalledLog(TAG, "noticeId = " + noticeId);
		PushImpl.getInstance().unregisterLocalPush(noticeId);
		Logger.apiReturnLog(TAG, "");
	}

	public static void getRemotePush(RemotePushListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		PushImpl.getInstance().getRemotePush(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void setRemotePush(RemotePush remotePush, RemotePushListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		PushImpl.getInstance().setRemotePush(remotePush, listener);
		Logger.apiReturnLog(TAG, "");
	}
}

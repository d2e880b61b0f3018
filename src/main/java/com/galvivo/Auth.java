package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("all")
public class Auth {
	// Common
	public static final String TAG = Auth.class.getSimpleName();

	public Auth() {
	}

	/* Data Structure */
	public static class AuthInitResult extends DataModel {
		/**
		 * Boxed Booleans stay null until set, so unboxing an unset field throws
		 * NullPointerException.
		 */
		public Boolean isAuthorized;
		/**
		 * GUEST applies only through the no-argument constructor; the full constructor overwrites
		 * it, even with null.
		 */
		public LoginType loginType = LoginType.GUEST;
		public String did;
		public Boolean isPGSLogin;
		public String playerName;
		public String playerId;

		public AuthInitResult() {
			super();
		}

		public AuthInitResult(Boolean isAuthorized, LoginType loginType,
				String did, Boolean isPGSLogin, String playerName,
				String playerId) {
			super();
			this.isAuthorized = isAuthorized;
			this.loginType = loginType;
			this.did = did;
			this.isPGSLogin = isPGSLogin;
			this.playerName = playerName;
			this.playerId = playerId;
		}

	};

	public static class Account extends DataModel {
		public String vid;
		public String uid;
		public String did;
		public String accessToken;

		public Account() {
			super();
		}

		public Account(String vid, String uid, String did, String accessToken) {
			super();
			this.vid = vid;
			this.uid = uid;
			this.did = did;
			this.accessToken = accessToken;
		}
	};

	public static enum AuthMaintenanceActionType {
		/**
		 * The codes are fixed at 1, 2 and 3; getStringValue gives their decimal text, for example
		 * EXIT gives "2".
		 */
		OPEN_URL(1), EXIT(2), DONE(3);

		private int value;

		AuthMaintenanceActionType(int code) {
			this.value = code;
		}

		public String getStringValue() {
			return String.valueOf(this.value);
		}

		public int getValue() {
			return this.value;
		}
	};

	public static class AuthMaintenanceInfo extends DataModel {
		public String title;
		public String message;
		public String button;
		public AuthMaintenanceActionType action;
		public String url;
		public int remainingTime;

		public AuthMaintenanceInfo() {
			super();
		}

		public AuthMaintenanceInfo(String title, String message, String button,
				AuthMaintenanceActionType action, String url, int remainingTime) {
			super();
			this.title = title;
			this.message = message;
			this.button = button;
			this.action = action;
			this.url = url;
			this.remainingTime = remainingTime;
		}
	};

	public static enum LoginType {
		GUEST("guest"), ACCOUNT("account"), SELECT("select"), AUTO("auto");

		/**
		 * Reverse lookup from the wire string back to the constant, filled once when the enum
		 * class loads.
		 */
		private static HashMap<String, LoginType> map = new HashMap<String, LoginType>();

		private String value;

		LoginType(String value) {
			this.value = value;
		}

		static {
			for (LoginType loginType : LoginType.values()) {
				map.put(loginType.value, loginType);
			}
		}

		public String getValue() {
			return value;
		}

		/**
		 * Exact, case-sensitive match: "guest" gives GUEST, while "Guest", null or any unknown
		 * string gives null.
		 */
		public static LoginType getLoginType(String value) {
			return map.get(value);
		}

	};

	public static enum EngagementEventType {
		/**
		 * These strings are the names that tell engagement events apart, for example COUPON is
		 * "engagement_coupon".
		 */
		START("engagement_start"), END("engagement_end"), EVENT(
				"engagement_event"), COUPON("engagement_coupon"), IAP_UPDATED(
				"engagement_iapUpdated"), REMOTE_PUSH("engagement_remotePush"), LOCAL_PUSH(
				"engagement_localPush"), AUTH_LOGIN("engagement_login");

		private String value;

		EngagementEventType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	};

	public static interface AuthInitializeListener {
		public void onAuthInitialize(ResultAPI result, AuthInitResult initResult);
	};

	public static interface EngagementListener {
		public void onEngagement(ResultAPI result,
				EngagementEventType eventType, JSONObject data);
	}

	public static interface AuthLoginListener {
		public void onAuthLogin(ResultAPI result, LoginType loginType,
				Account account, Account selectedAccount);
	}

	public static interface AuthLogoutListener {
		public void onAuthLogout(ResultAPI result);
	}

	public static interface AuthShowTermsListener {
		public void onAuthShowTerms(ResultAPI result);
	}

	public static interface AuthMaintenanceListener {
		public void onAuthMaintenance(ResultAPI result,
				AuthMaintenanceInfo info);
	}

	public static interface AuthAdultConfirmListener {
		public void onAuthAdultConfirm(ResultAPI result);
	}

	/**
	 * Initialize the authentication module.
	 * 
	 * @param listener
	 *            The listener to receive authenticaion initialize result.
	 * @return void
	 */
	public static void initialize(final AuthInitializeListener listener) {

		// Same path as the two-listener overload, with null as the engagement listener.
		AuthImpl auth = AuthImpl.getInstance();
		auth.initialize(listener, null);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Initialize the authentication module.
	 * 
	 * @param listener
	 *            The listener to receive authenticaion initialize result.
	 * @param engagementListener
	 *            The listener to receive engagement event.
	 * @return void
	 */
	public static void initialize(final AuthInitializeListener listener,
			final EngagementListener engagementListener) {

		AuthImpl auth = AuthImpl.getInstance();
		auth.initialize(listener, engagementListener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Retrieve the login type information.
	 * 
	 * @return LoginType The login type information. (loginType.getValue() :
	 *         guest, account, select, auto)
	 */
	public static LoginType getLoginType() {

		Logger.apiCalledLog(TAG, "");
		AuthImpl auth = AuthImpl.getInstance();
		LoginType loginType = auth.getLoginType();
		Logger.apiReturnLog(TAG, "LoginType : " + loginType);
		return loginType;
	}

	/**
	 * Log in with the specified login type.
	 * 
	 * @param authType
	 *            The login type.
	 * @param listener
	 *            The listener to receive authentication result.
	 */
	public static void login(final LoginType authType,
			final AuthLoginListener listener) {

		// authType is dereferenced before delegation, so a null authType throws
		// NullPointerException before AuthImpl is reached.
		String log = String
				.format("authType = %s, listener = %s", authType.getValue(),
						listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.login(authType, listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Show the login selection for the specified accounts.
	 * 
	 * @param currentVID
	 *            The current VID information.
	 * @param usedVID
	 *            The used VID information.
	 * @param listener
	 *            The listener to receive authentication result.
	 */
	public static void showLoginSelection(final Map<String, Object> currentVID,
			final Map<String, Object> usedVID, final AuthLoginListener listener) {

		// Only the listener is logged; the VID maps are passed through unlogged.
		String log = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.showLoginSelection(currentVID, usedVID, listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Bind login to the selected account.
	 * 
	 * @param selectedVID
	 *            The selected VID.
	 * @param listener
	 *            The listener to receive authentication result.
	 */
	public static void bindLogin(String selectedVID,
			final AuthLoginListener listener) {

		// selectedVID is not written to the log, only the listener.
		String log = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.bindLogin(selectedVID, listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Logout from the current account.
	 * 
	 * @param listener
	 *            The listener to receive logout result.
	 */
	public static void logout(final AuthLogoutListener listener) {

		String log = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.logout(listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Retrieve the account information.
	 * 
	 * @return Account The account information.
	 */
	public static Account getAccount() {

		Logger.apiCalledLog(TAG, "");
		AuthImpl auth = AuthImpl.getInstance();
		Account account = auth.getAccount();
		// A null account is logged as "Account : null" and returned as null.
		Logger.apiReturnLog(TAG, "Account : " + account);
		return account;
	}

	/**
	 * Show the terms.
	 * 
	 * @param listener
	 *            The listener to receive the result.
	 */
	public static void showTerms(final AuthShowTermsListener listener) {

		String log = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.showTerms(listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Check maintenance.
	 * 
	 * @param isShow
	 *            Whether to show the maintenance information.
	 * @param authMaintenanceListener
	 *            The listener to receive the maintenance result.
	 */
	public static void checkMaintenance(final boolean isShow,
			final AuthMaintenanceListener authMaintenanceListener) {

		// isShow is forwarded but not logged.
		String log = String.format("listener = %s",
				authMaintenanceListener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.checkMaintenance(isShow, authMaintenanceListener);

		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Show the adult confirmation.
	 * 
	 * @param listener
	 *            The listener to receive the result.
	 */

	public static void showAdultConfirm(final AuthAdultConfirmListener listener) {
		String log = String.format("listener = %s",
				listener);
		Logger.apiCalledLog(TAG, log);

		AuthImpl auth = AuthImpl.getInstance();
		auth.showAdultConfirm(listener);

		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Reset the authentication state.
	 * 
	 */
	public static void reset() {

		Logger.apiCalledLog(TAG, "");
		AuthImpl auth = AuthImpl.getInstance();
		auth.reset();
		Logger.apiReturnLog(TAG, "");
	};
}

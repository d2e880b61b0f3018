/*
 * Gives a static entry point to sign-in, account linking, conflict handling, profile, maintenance
 * and related screens, and declares the data types and callbacks those calls use. Each outer
 * method fetches the AuthV4Impl singleton and passes its arguments on unchanged. Each Helper
 * method does the same with AuthV4HelperImpl. Around the delegation, each method writes a "called"
 * log line (setup does not) and a "return" log line through Logger. Results that are not returned
 * directly go to the listener interfaces declared here, whose payloads use the PlayerInfo,
 * ProfileInfo, ProviderInfo and AuthV4MaintenanceInfo models and the ProviderType and
 * AuthV4MaintenanceActionType enums.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthV4HelperImpl;
import com.galvivo.impl.AuthV4Impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AuthV4 {
	/**
	 * The value is the simple class name, "AuthV4", and it tags every log call in the outer class.
	 * Helper declares its own TAG, which hides this one inside Helper.
	 */
	public static final String TAG = AuthV4.class.getSimpleName();
	
	/**
	 * Only the return is logged here, with no entry log line. The impl is fetched through
	 * getInstance on each call and is never held in a field.
	 */
	public static void setup(final AuthV4SetupListener listener) {
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.setup(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void signIn(final ProviderType providerType, final AuthV4SignInListener listener) {
		// providerType.getValue() runs while the log text is built, before anything is delegated.
		// A null providerType therefore throws NullPointerException here and the impl is never
		// reached. connect and disconnect format their argument the same way.
		String params = String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.signIn(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void signOut(final AuthV4SignOutListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.signOut(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void connect(final ProviderType providerType, final AuthV4ConnectListener listener) {
		String params = String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.connect(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void disconnect(final ProviderType providerType, final AuthV4DisconnectListener listener) {
		String params = String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.disconnect(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void selectConflict(final long selectedPlayerId, final AuthV4SignInListener listener) {
		// The id is formatted with %s, so a selected id of 1234 logs as "PlayerInfo = 1234,
		// listener = ...".
		String params = String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.selectConflict(selectedPlayerId, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void resolveConflict(final AuthV4ResolveConflictListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.resolveConflict(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Returns the impl's answer unchanged and logs it, for example "isAutoSignIn : true".
	 */
	public static boolean isAutoSignIn() {
		Logger.apiCalledLog(TAG, "");
		AuthV4Impl impl = AuthV4Impl.getInstance();
		boolean returnValue = impl.isAutoSignIn();
		Logger.apiReturnLog(TAG, "isAutoSignIn : " + returnValue);
		return returnValue;
	}
	
	public static PlayerInfo getPlayerInfo() {
		Logger.apiCalledLog(TAG, "");
		AuthV4Impl impl = AuthV4Impl.getInstance();
		PlayerInfo returnValue = impl.getPlayerInfo();
		// The log line is built from PlayerInfo.toString, so it includes playerToken, did and
		// every provider entry, not just the name.
		Logger.apiReturnLog(TAG, "PlayerInfo : " + returnValue);
		return returnValue;
	}

	/**
	 * Only the listener is logged. playerIdList is neither read nor checked here, so an empty or
	 * null list reaches the impl as given.
	 */
	public static void getProfile(final ArrayList<Long> playerIdList, final AuthV4GetProfileListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.getProfile(playerIdList, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void showSignIn(final AuthV4SignInListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showSignIn(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Both maps go to the impl without being read. The log records only the listener.
	 */
	public static void showConflictSelection(final Map<String, Object> currentPlayerData, final Map<String, Object> conflictPlayerData, final AuthV4SignInListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void showProfile(final long playerId, final AuthV4ShowProfileListener listener) {
		String params = String.format("playerId = %s, listener = %s", playerId, listener);
		Logger.apiCalledLog(TAG, params);
		
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showProfile(playerId, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void showCafe(final AuthV4ShowCafeListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showCafe(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void showInquiry(final AuthV4ShowInquiryListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showInquiry(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void showTerms(final AuthV4ShowTermsListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showTerms(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void showAdultConfirm(final AuthV4AdultConfirmListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showAdultConfirm(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void checkProvider(final ProviderType type, final AuthV4CheckProviderListener listener) {
		// Unlike signIn, the enum itself is formatted with %s rather than through getValue(). A
		// null type logs as "null" instead of throwing.
		String params = String.format("ProviderType = %s, listener = %s", type, listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkProvider(type, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void checkMaintenance(final boolean show, final AuthV4MaintenanceListener listener) {
		// %b renders the flag as text, so true logs as "isShow = true".
		String params = String.format("isShow = %b, listener = %s", show, listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkMaintenance(show, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * Shares the listener type with checkMaintenance, so blacklist results also come back as a
	 * list of AuthV4MaintenanceInfo.
	 */
	public static void checkBlacklist(final boolean show, final AuthV4MaintenanceListener listener) {
		String params = String.format("isShow = %b, listener = %s", show, listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkBlacklist(show, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void setProviderChangedListener(final AuthV4CheckProviderListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.setProviderChangedListener(listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void reset() {
		Logger.apiCalledLog(TAG, "");

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.reset();
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * providerType is not logged or dereferenced here, so a null value passes straight through to
	 * the impl.
	 */
	public static void getProviderFriendsList(final ProviderType providerType, final AuthV4ProviderFriendsListener listener) {
		String params = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, params);

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.getProviderFriendsList(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static ArrayList<ProviderType> getIDPList() {
		Logger.apiCalledLog(TAG, "");

		AuthV4Impl impl = AuthV4Impl.getInstance();
		ArrayList<ProviderType> returnValue = impl.getIDPList();
		// The log records only the method name, not the returned list.
		Logger.apiReturnLog(TAG, "getIDPList");
		return returnValue;
	}

	/**
	 * Mirrors the outer pattern against AuthV4HelperImpl. Every Helper operation reports through
	 * the single AuthV4HelperListener shape, which carries a result and a PlayerInfo.
	 */
	public static class Helper {
		public static interface AuthV4HelperListener {
			public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo);
		}
		
		/**
		 * Keeps a player-data map and a separate game-data map. The game data is attached to the
		 * player map under "game_data" only when getPlayerData is called.
		 */
		public static class ConflictSingleViewInfo {
			private Map<String, Object> _playerDataDataSet;
			private Map<String, Object> _gameDataDataSet;
			private long _playerId;
			
			public ConflictSingleViewInfo() {
				_playerDataDataSet = new HashMap<String, Object>();
				_gameDataDataSet = new HashMap<String, Object>();
				// -1 is the player id when none is given to the constructor.
				_playerId = -1;
			}
			
			public ConflictSingleViewInfo(long playerId) {
				_playerDataDataSet = new HashMap<String, Object>();
				_gameDataDataSet = new HashMap<String, Object>();
				_playerId = playerId;
			}
			
			public void setValue(String key, double value) {
				// The number is stored as text via String.valueOf, so 3.0 becomes "3.0" and 0.1
				// becomes "0.1". Every value set through these overloads ends up a String.
				setValue(key, String.valueOf(value));
			}
			
			public void setValue(String key, String value) {
				// A repeated key replaces the earlier value, since HashMap.put overwrites.
				_gameDataDataSet.put(key, value);
			}
			
			public void setValue(String key, int value) {
				// An int 42 is stored as "42".
				setValue(key, String.valueOf(value));
			}
			
			public void setGameData(Map<String, Object> gameDataSet) {
				// Replaces the reference rather than copying, which discards values set earlier.
				// Later setValue calls then write into the caller's map, and changes the caller
				// makes show up here.
				_gameDataDataSet = gameDataSet;
			}
			
			public Map<String, Object> getPlayerData() {
				// Each call re-puts the current game-data map under "game_data", so repeated calls
				// only overwrite that one key. The internal map itself is returned, so changes by
				// the caller alter this object.
				_playerDataDataSet.put("game_data", _gameDataDataSet);
				return _playerDataDataSet;
			}
			
			public long getPlayerId() {
				return _playerId;
			}
			
			/**
			 * Produces {"playerId": id, "conflictSingleViewInfo": {player-map entries}}. game_data
			 * appears only if getPlayerData ran first, so new
			 * ConflictSingleViewInfo(7).ToJSONObject() yields playerId 7 with an empty
			 * conflictSingleViewInfo.
			 */
			public JSONObject ToJSONObject() {
				JSONObject jobjResult = new JSONObject();
				// Any exception thrown inside is swallowed. The returned object then holds only
				// what was added before the failure.
				try {
					jobjResult.put("playerId", _playerId);

					JSONObject jobjPlayerData = new JSONObject();
					Iterator<String> it = _playerDataDataSet.keySet().iterator();
					if (it != null) {
						while (it.hasNext()) {
							String key = it.next();
							jobjPlayerData.put(key, _playerDataDataSet.get(key));
						}
					}

					jobjResult.put("conflictSingleViewInfo", jobjPlayerData);
				} catch (Exception e) {
				}
				return jobjResult;
			}
		}
		
		/**
		 * Hides the outer TAG, so Helper log lines are tagged "Helper".
		 */
		public static final String TAG = Helper.class.getSimpleName();
		
		public static void syncAccount(final ProviderType providerType, final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.syncAccount(providerType, listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void signIn(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.signIn(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void signOut(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.signOut(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void connect(final ProviderType providerType, final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.connect(providerType, listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void disconnect(final ProviderType providerType, final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.disconnect(providerType, listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void showLeaderboard(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.showLeaderboard(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void showAchievements(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.showAchievements(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void showConflict(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.showConflict(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		/**
		 * Overload that passes a caller-built ConflictSingleViewInfo to the impl. That object is
		 * not logged.
		 */
		public static void showConflict(final ConflictSingleViewInfo conflictSingleViewData, final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.showConflict(conflictSingleViewData, listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void switchAccount(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.switchAccount(listener);
			Logger.apiReturnLog(TAG, "");
		}
		
		public static void resolveConflict(final AuthV4HelperListener listener) {
			String params = String.format("listener = %s", listener);
			Logger.apiCalledLog(TAG, params);
			
			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			impl.resolveConflict(listener);
			Logger.apiReturnLog(TAG, "");
		}

		public static ArrayList<ProviderType> getIDPList() {
			Logger.apiCalledLog(TAG, "");

			AuthV4HelperImpl impl = AuthV4HelperImpl.getInstance();
			ArrayList<ProviderType> returnValue = impl.getIDPList();
			Logger.apiReturnLog(TAG, "getIDPList");
			return returnValue;
		}
	}
	
	public static interface AuthV4SetupListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 * @param isSignedIn
		 *            Automatic sign-in or not.
		 */
		public void onAuthV4Setup(ResultAPI result, boolean isSignedIn, String playerToken, ArrayList<ProviderType> providerTypeList);
	}

	public static interface AuthV4SignInListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 * @param playerInfo
		 *            Player information.
		 */
		public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo);
	}

	public static interface AuthV4SignOutListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4SignOut(ResultAPI result);
	}

	public static interface AuthV4ConnectListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 * @param playerInfo
		 *            Player information.
		 */
		public void onAuthV4Connect(ResultAPI result, PlayerInfo playerInfo);
	}

	public static interface AuthV4DisconnectListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4Disconnect(ResultAPI result);
	}

	public static interface AuthV4GetProfileListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 * @param profileInfoList
		 *            Profile information.
		 */
		public void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profileInfoList);
	}
	
	public static interface AuthV4ShowProfileListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4ShowProfile(ResultAPI result);
	}

	public static interface AuthV4ShowCafeListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4ShowCafe(ResultAPI result);
	}

	public static interface AuthV4ShowInquiryListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4ShowInquiry(ResultAPI result);
	}

	public static interface AuthV4ShowTermsListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4ShowTerms(ResultAPI result);
	}

	public static interface AuthV4AdultConfirmListener {
		/**
		 *
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4AdultConfirm(ResultAPI result);
	}
	
	public static interface AuthV4ResolveConflictListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onAuthV4ResolveConflict(ResultAPI result);
	}
	
	/**
	 * The callback shape is shared by checkProvider and setProviderChangedListener. Its method
	 * name does not follow the onAuthV4 prefix used by the other listeners.
	 */
	public static interface AuthV4CheckProviderListener {
		/**
		 * 
		 * @param result
		 *            API call result.
		 */
		public void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
	}

	/**
	 * Used by both checkMaintenance and checkBlacklist.
	 */
	public static interface AuthV4MaintenanceListener {
		public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> authV4MaintenanceInfoList);
	}

	public static interface AuthV4ProviderFriendsListener {
		/**
		 * friendsData maps String keys to Long values. The provider type is echoed back alongside
		 * it.
		 */
		public void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, Map<String, Long> friendsData);
	}

	/**
	 * Extends ProfileInfo with a token, a did and a provider map keyed by ProviderType.
	 * ProfileInfo, ProviderInfo and ProviderType, which it holds, all implement Serializable too.
	 */
	public static class PlayerInfo extends ProfileInfo implements Serializable {
		/**
		 * Java serialization checks this value when reading, so changing it makes data written
		 * with the old value unreadable.
		 */
		private static final long serialVersionUID = 3738492374234L;
		public String playerToken;
		public String did;
		public HashMap<ProviderType, ProviderInfo> providerInfoData;

		public PlayerInfo() {
			// Starts with an empty provider map. The ProfileInfo fields keep their defaults:
			// playerId 0, name and URL null.
			providerInfoData = new HashMap<ProviderType, ProviderInfo>();
		}
		
		/**
		 * Sets the inherited ProfileInfo fields directly. The provider map is stored by reference,
		 * not copied, and a null argument leaves providerInfoData null.
		 */
		public PlayerInfo(long playerId, String playerName, String playerImageUrl, String playerToken, String did, HashMap<ProviderType, ProviderInfo> providerInfoData) {
			this.playerId = playerId;
			this.playerName = playerName;
			this.playerImageUrl = playerImageUrl;
			this.playerToken = playerToken;
			this.did = did;
			this.providerInfoData = providerInfoData;
		}
		
		public String serialize(){
			return Android.serialize(this);
		}
		
		/**
		 * Returns null for null or empty input, and also when decoding throws. That includes a
		 * ClassCastException when the decoded object is not a PlayerInfo, so callers must check
		 * for null.
		 */
		public static PlayerInfo deserialize(String hexString){
			PlayerInfo playerInfo = null;
			
			if(TextUtils.isEmpty(hexString)){
				return playerInfo;
			}
			
			try{
				playerInfo = (PlayerInfo)Android.deserialize(hexString);
			}catch(Exception e){}
			
			return playerInfo;
		}
		
		/**
		 * Writes each field on its own indented line, then one line per provider entry in HashMap
		 * iteration order, which is unspecified.
		 */
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			
			sb.append(getClass().getSimpleName()).append(" =\n");
			sb.append("    playerId : ").append(playerId).append("\n");
			sb.append("    playerName : ").append(playerName).append("\n");
			sb.append("    playerImageUrl : ").append(playerImageUrl).append("\n");
			sb.append("    playerToken : ").append(playerToken).append("\n");
			sb.append("    did : ").append(did).append("\n");
			sb.append("    providerInfoData : ").append("\n\n");
			for(ProviderType key : providerInfoData.keySet()){
				sb.append("    " + key + " : ").append(providerInfoData.get(key)).append("\n");
			}
			
			return sb.toString();
		}
	}

	/**
	 * Base type shared by getProfile results and PlayerInfo. Its fields are public and are set
	 * directly by the constructors here.
	 */
	public static class ProfileInfo extends DataModel implements Serializable {
		private static final long serialVersionUID = 4839752348329L;
		public long playerId;
		public String playerName;
		public String playerImageUrl;

		public ProfileInfo() {
		}

		public ProfileInfo(long playerId, String playerName, String playerImageUrl) {
			this.playerId = playerId;
			this.playerName = playerName;
			this.playerImageUrl = playerImageUrl;
		}
		
		/**
		 * Uses "playerId: " with no space before the colon, while PlayerInfo.toString uses
		 * "playerId : ".
		 */
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			
			sb.append(getClass().getSimpleName()).append(" =\n");
			sb.append("    playerId: ").append(playerId).append("\n");
			sb.append("    playerName: ").append(playerName).append("\n");
			sb.append("    playerImageUrl: ").append(playerImageUrl).append("\n\n");
			
			return sb.toString();
		}
	}
	
	public static class ProviderInfo extends DataModel implements Serializable {
		private static final long serialVersionUID = 9834592837492L;
		public ProviderType providerType;
		public String providerUserId;
		public String providerAppId;

		public ProviderInfo() {

		}

		/**
		 * This form sets providerAppId to null explicitly.
		 */
		public ProviderInfo(ProviderType providerType, String providerUserId) {
			this.providerType = providerType;
			this.providerUserId = providerUserId;
			this.providerAppId = null;
		}

		public ProviderInfo(ProviderType providerType, String providerUserId, String providerAppId) {
			this.providerType = providerType;
			this.providerUserId = providerUserId;
			this.providerAppId = providerAppId;
		}

		/**
		 * Starts with a newline so that, when appended after "KEY : " in PlayerInfo.toString, the
		 * fields print on the following lines with a deeper six-space indent.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("      providerType: ").append(providerType).append("\n");
			sb.append("      providerUserId: ").append(providerUserId).append("\n");
			sb.append("      providerAppId: ").append(providerAppId).append("\n");

			return sb.toString();
		}
	}

	/**
	 * Unlike the other models here, it does not implement Serializable.
	 */
	public static class AuthV4MaintenanceInfo extends DataModel {
		public String title;
		public String message;
		public String button;
		public AuthV4MaintenanceActionType action;
		public String url;
		public int remainingTime;
		public String startDate;
		public String endDate;
		public String customerButton;
		public String customerLink;

		public AuthV4MaintenanceInfo() {

		}

		/**
		 * This eight-argument form leaves customerButton and customerLink null.
		 */
		public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate) {
			this.title = title;
			this.message = message;
			this.button = button;
			this.action = action;
			this.url = url;
			this.remainingTime = remainingTime;
			this.startDate = startDate;
			this.endDate = endDate;
		}
		
		public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate, String customerButton, String customerLink) {
			this.title = title;
			this.message = message;
			this.button = button;
			this.action = action;
			this.url = url;
			this.remainingTime = remainingTime;
			this.startDate = startDate;
			this.endDate = endDate;
			this.customerButton = customerButton;
			this.customerLink = customerLink;
		}
		
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			
			sb.append("AuthV4MaintenanceInfo: \n");
			sb.append("    title: ").append(this.title).append("\n");
			sb.append("    message: ").append(this.message).append("\n");
			sb.append("    button: ").append(this.button).append("\n");
			sb.append("    action: ").append(this.action).append("\n");
			sb.append("    url: ").append(this.url).append("\n");
			sb.append("    remainingTime: ").append(this.remainingTime).append("\n");
			sb.append("    startDate: ").append(this.startDate).append("\n");
			sb.append("    endDate: ").append(this.endDate).append("\n");
			sb.append("    customerButton: ").append(this.customerButton).append("\n");
			sb.append("    customerLink: ").append(this.customerLink).append("\n");
			sb.append("\n");
			
			return sb.toString();
		}
	}

	/**
	 * Each constant's string value equals its own name, which is the text that getValue returns
	 * and getProviderType looks up.
	 */
	public enum ProviderType implements Serializable {
		GUEST("GUEST"),
		HIVE("HIVE"),
		FACEBOOK("FACEBOOK"),
		GOOGLE("GOOGLE"),
		QQ("QQ"),
		WEIBO("WEIBO"),
		VK("VK"),
		WECHAT("WECHAT"),
		APPLE("APPLE"),
		AUTO("AUTO"),
		AIO("AIO");

		private String value;
		/**
		 * Declared before the static block. Enum statics initialize in source order after the
		 * constants exist, so the map is ready when the block fills it.
		 */
		private static HashMap<String, ProviderType> map = new HashMap<String, ProviderType>();

		static {
			for (ProviderType type : ProviderType.values()) {
				map.put(type.value, type);
			}
		}

		private ProviderType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Exact, case-sensitive lookup: "GOOGLE" gives GOOGLE, while "google", an unknown name or
		 * null gives null.
		 */
		public static ProviderType getProviderType(String value) {
			return map.get(value);
		}
	}

	/**
	 * Each constant carries a fixed int code from 1 to 3. findValue maps a code back to its
	 * constant.
	 */
	public enum AuthV4MaintenanceActionType {
		OPEN_URL(1),
		EXIT(2),
		DONE(3);

		private int value;

		private AuthV4MaintenanceActionType(int value) {
			this.value = value;
		}

		/**
		 * Returns the code as text, for example EXIT gives "2".
		 */
		public String getStringValue() {
			return String.valueOf(value);
		}
		public int getValue() {
			return value;
		}

		/**
		 * Inverse of getValue. Any code outside 1 to 3, such as 0 or 4, returns null.
		 */
		public static AuthV4MaintenanceActionType findValue(int value) {
			AuthV4MaintenanceActionType type = null;
			switch (value) {
				case 1: type = OPEN_URL; break;
				case 2: type = EXIT; break;
				case 3: type = DONE; break;
				default: break;
			}

			return type;
		}
	}
}

/*
 * Connects to Google Play Games through one static client shared by every caller, and reads the
 * signed-in player's name and id from it. getMyProfile connects on demand through connect, which
 * first asks the server through updateServerFlag whether Play Games may be used and what the retry
 * limit is. Only when allowed does it start a worker thread that builds or reuses the client and
 * calls connect on it. Failures that offer a resolution are handed to
 * SocialHiveImpl.ActivityRequestManager, which shows a sign-in screen or a services error dialog;
 * the activity result then reconnects, counts a cancellation or reports an error. A retry counter
 * kept in Property under "social.pgs.retry_count" is raised on cancelled sign-ins and reset to
 * zero on success and on disconnect.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.SocialHive;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.social.HiveGraph;

import org.json.JSONObject;

/**
 * The singleton holds no instance state; the connection lives in the static googleApiClient, so
 * all callers share one client and one connection state.
 */
public class SocialGoogleImpl {

    private final static String TAG = SocialGoogleImpl.class.getSimpleName();

    /**
     * Codes returned in ResultAPI: cancel for a cancelled sign-in, retry when a connect on the
     * shared client is already under way, false when the server flag, a services error or the
     * retry limit blocks the connection, error for other failures.
     */
    private static final int RESULT_CODE_CANCEL = -6;
    private static final int RESULT_CODE_RETRY = -3;
    private static final int RESULT_CODE_FALSE = -2;
    private static final int RESULT_CODE_ERROR = -99;

    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    /**
     * Created eagerly at class initialization, so getInstance never returns null.
     */
    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();

    private SocialGoogleImpl() {
    }

    /**
     * Carries the outcome of one connect call: onSuccess comes from onConnected, onCancel only
     * from a cancelled sign-in resolution, and onError from every other failure path.
     */
    interface StatusCallback {
        void onSuccess();

        void onCancel();

        void onError(@NonNull ResultAPI result);
    }

    /**
     * Result of the server check; allow passes the retry limit that connect compares against the
     * stored retry count.
     */
    interface ServerAllowCallback {
        void allow(int maxRetryPGS);

        void disallow(@NonNull ResultAPI result);
    }

    /**
     * When not connected this connects first and, on success, calls itself again so the connected
     * branch builds the profile; otherwise the listener gets the failure result and a null
     * profile.
     */
    public void getMyProfile(@NonNull SocialGoogle.ProfileListener listener) {
        if (!isConnected()) {
            connect(new StatusCallback() {
                @Override
                public void onSuccess() {
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    listener.onProfile(new ResultAPI(RESULT_CODE_CANCEL, ""), null);
                    // Clearing the shared client makes the next connect build a new one instead of
                    // reusing the one whose sign-in was cancelled.
                    googleApiClient = null;
                }

                @Override
                public void onError(@NonNull ResultAPI result) {
                    listener.onProfile(result, null);
                    // The retry error means another call's connect is still in progress on the
                    // client, so that client is kept for it.
                    if (result.code != RESULT_CODE_RETRY) {
                        googleApiClient = null;
                    }
                }
            });
        } else {
            // Reads the current player from the already connected client; this branch is reached
            // only when isConnected returned true.
            Player player = Games.Players.getCurrentPlayer(googleApiClient);
            String displayName = player.getDisplayName();
            String playerId = player.getPlayerId();

            SocialGoogle.ProfileGooglePlay profile = new SocialGoogle.ProfileGooglePlay();
            profile.playerName = displayName;
            profile.playerId = playerId;
            listener.onProfile(new ResultAPI(), profile);
        }
    }

    public void getFriends(SocialHive.FriendType friendType, @NonNull SocialGoogle.ProfileListener listener) {

    }

    /**
     * Google Play Service Mgmt
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Runs in two stages: the server check runs first, and the thread built below is started only
     * from its allow callback, so a disallowed or over-limit attempt never touches the client.
     */
    private void connect(@NonNull final StatusCallback callback) {
        Logger.i(TAG, "connect()");

        // Properties must be loaded before the server check and the retry logic read values from
        // them.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        // Creating the thread does not start it; it stays idle until updateServerFlag calls allow.
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client, with its callbacks bound to this call's callback, is built only
                // when none exists; an existing client keeps the callbacks of the call that built
                // it.
                if (googleApiClient == null) {

                    final Context context = Configuration.getContext();
                    googleApiClient = new GoogleApiClient.Builder(context).addApi(
                            Games.API, Games.GamesOptions.builder().build())
                            .addScope(Games.SCOPE_GAMES).addConnectionCallbacks(
                                    new GoogleApiClient.ConnectionCallbacks() {
                                        @Override
                                        public void onConnected(Bundle bundle) {
                                            Logger.i(TAG, "onConnected( " + bundle + " )");
                                            // Success requires the Games API itself to be
                                            // connected; the stored retry count is then reset to
                                            // zero.
                                            if (googleApiClient.hasConnectedApi(Games.API)) {
                                                // connected
                                                Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));
                                                // When autosave is off, the reset value is written
                                                // out explicitly.
                                                if (!Property.getInstance().isAutosave()) {
                                                    Property.getInstance().writeProperties(Configuration.getContext());
                                                }
                                                callback.onSuccess();
                                            } else {
                                                callback.onError(new ResultAPI(RESULT_CODE_ERROR, ""));
                                            }
                                        }

                                        @Override
                                        public void onConnectionSuspended(int i) {
                                            Logger.i(TAG, "onConnectionSuspended( " + i + " )");
                                            // A suspended connection is simply reconnected; the
                                            // suspension cause is ignored.
                                            googleApiClient.connect();
                                        }
                                    }).addOnConnectionFailedListener(
                                    new GoogleApiClient.OnConnectionFailedListener() {

                                        // Set while a sign-in resolution screen is showing, so
                                        // further failures on this client don't open a second one.
                                        private boolean isIntentInProgress;

                                        @Override
                                        public void onConnectionFailed(final ConnectionResult connectionResult) {
                                            Logger.i(TAG, "onConnectionFailed : " + connectionResult.toString());
                                            // While a resolution is in progress, another failure
                                            // is only logged and no callback fires for it.
                                            if (isIntentInProgress) {
                                                Logger.i(TAG, "onConnectionFailed : IntentInProgrssing");
                                            } else if (!isIntentInProgress && connectionResult.hasResolution()) {
                                                // The manager calls Request to launch the screen and
                                                // uses RequestCode to route the matching activity
                                                // result to onActivityResult.
                                                SocialHiveImpl.ActivityRequestManager.sendRequest(
                                                        new SocialHiveImpl.ActivityResult() {
                                                            // Request code that ties the sign-in activity result
                                                            // back to this request.
                                                            final int RC_SIGN_IN = 19000;

                                                            @Override
                                                            public boolean Request() {
                                                                boolean success = true;
                                                                // If starting the resolution throws, the flag is
                                                                // cleared, connect is retried at once, and false is
                                                                // returned.
                                                                try {
                                                                    isIntentInProgress = true;
                                                                    connectionResult.startResolutionForResult(
                                                                            HiveActivity.getRecentActivity(), RC_SIGN_IN);
                                                                } catch (Exception e) {
                                                                    isIntentInProgress = false;
                                                                    googleApiClient.connect();
                                                                    success = false;
                                                                }
                                                                return success;
                                                            }

                                                            @Override
                                                            public int RequestCode() {
                                                                return RC_SIGN_IN;
                                                            }

                                                            @Override
                                                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                                                // Clearing the flag first lets a later failure open
                                                                // a new resolution.
                                                                isIntentInProgress = false;
                                                                if (resultCode == Activity.RESULT_OK) {
                                                                    // resolution success
                                                                    try {
                                                                        // The shared client may have been cleared by
                                                                        // disconnect or by a caller's failure handler while
                                                                        // the screen was open; the exception routes that
                                                                        // case to onError.
                                                                        if (googleApiClient == null) {
                                                                            throw new NullPointerException("googleApiClient is null");
                                                                        }

                                                                        if (!googleApiClient.isConnected()) {
                                                                            // Reconnecting after a successful resolution;
                                                                            // success is then reported through onConnected.
                                                                            googleApiClient.connect();
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        callback.onError(new ResultAPI(RESULT_CODE_ERROR, e.getMessage()));
                                                                    }
                                                                } else if (resultCode == Activity.RESULT_CANCELED) {
                                                                    // resolution cancelled
                                                                    int nCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                                                                    // The count rises only while it is at most 255, so
                                                                    // it never exceeds 256; for example, a stored 255
                                                                    // becomes 256, and 256 stays 256.
                                                                    if (nCount <= 255) {
                                                                        nCount++;
                                                                    }
                                                                    Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(nCount));
                                                                    if (!Property.getInstance().isAutosave()) {
                                                                        Property.getInstance().writeProperties(Configuration.getContext());
                                                                    }
                                                                    // In getMyProfile this drops the shared client, so
                                                                    // the next attempt starts with a new one.
                                                                    callback.onCancel();
                                                                } else {
                                                                    callback.onError(new ResultAPI(RESULT_CODE_ERROR, "resultCode : " + resultCode));
                                                                }
                                                            }
                                                        });
                                            } else {
                                                // Failures without a resolution: three service
                                                // states get the Play services error dialog, and all
                                                // others are reported at once.
                                                final int errorCode = connectionResult.getErrorCode();
                                                switch (errorCode) {
                                                    case ConnectionResult.SERVICE_MISSING:
                                                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                                    case ConnectionResult.SERVICE_DISABLED:
                                                        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                                                            final int RC_ERROR_RESOLVE = 19001;
                                                            // Keeps a reference to this request, because inside
                                                            // the cancel listener below this refers to the
                                                            // listener, not the request.
                                                            SocialHiveImpl.ActivityResult request = this;

                                                            @Override
                                                            public boolean Request() {
                                                                // The dialog is opened with request code 19001, so a
                                                                // result from the activity it starts returns through
                                                                // onActivityResult below.
                                                                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, HiveActivity.getRecentActivity(),
                                                                        RC_ERROR_RESOLVE, new DialogInterface.OnCancelListener() {
                                                                            @Override
                                                                            public void onCancel(DialogInterface dialog) {
                                                                                // Cancelling the dialog reports the failure and
                                                                                // first removes this request from the manager.
                                                                                SocialHiveImpl.ActivityRequestManager.removeRequest(request);
                                                                                callback.onError(new ResultAPI(RESULT_CODE_FALSE, connectionResult.toString()));
                                                                            }
                                                                        });
                                                                errorDialog.show();
                                                                return true;
                                                            }

                                                            @Override
                                                            public int RequestCode() {
                                                                return RC_ERROR_RESOLVE;
                                                            }

                                                            @Override
                                                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                                                Logger.i(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + data);

                                                                // Same recovery as sign-in: on success reconnect,
                                                                // otherwise report a false result with the
                                                                // connection details.
                                                                if (resultCode == Activity.RESULT_OK) {
                                                                    // resolution success
                                                                    try {
                                                                        if (googleApiClient == null) {
                                                                            throw new NullPointerException("googleApiClient is null");
                                                                        }

                                                                        if (!googleApiClient.isConnected()) {
                                                                            googleApiClient.connect();
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        callback.onError(new ResultAPI(RESULT_CODE_ERROR, e.getMessage()));
                                                                    }
                                                                } else {
                                                                    callback.onError(new ResultAPI(RESULT_CODE_FALSE, connectionResult.toString()));
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    default:
                                                        callback.onError(new ResultAPI(RESULT_CODE_FALSE, connectionResult.toString()));
                                                        break;
                                                }
                                            }
                                        }
                                    }).build();
                } else if (googleApiClient.isConnecting()) {
                    // Another call's connect is still running on the shared client, so this call
                    // fails with the retry code and returns without calling connect again.
                    callback.onError(new ResultAPI(RESULT_CODE_RETRY, ""));
                    return;
                }
                // Reached both for a newly built client and for an existing one that is neither
                // connecting nor null, such as after an earlier failure.
                googleApiClient.connect();
            }
        }, "connect");

        // Server check first; each path below ends in either a callback error or starting the
        // connect thread.
        updateServerFlag(new ServerAllowCallback() {
            @Override
            public void allow(int maxRetryPGS) {
                // Example with the default limit of 1: one cancelled sign-in stores 1, so the next
                // attempt has 1 >= 1 and fails; disconnect then resets the count to 0, so the
                // attempt after that may connect again.
                int retryCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                if (retryCount >= maxRetryPGS) {
                    String errMsg = "Over retry " + maxRetryPGS + "time";
                    callback.onError(new ResultAPI(RESULT_CODE_FALSE, errMsg));
                    // Clears the shared client and resets the stored retry count.
                    disconnect();
                } else {
                    Logger.i(TAG, "PGS Login Try " + retryCount + " / " + maxRetryPGS);
                    // The only place the connect thread is started.
                    connectThread.start();
                }
            }

            @Override
            public void disallow(@NonNull ResultAPI result) {
                callback.onError(result);
            }
        });
    }

    public boolean isConnected() {
        if (googleApiClient == null) {
            return false;
        }
        // False when no client exists, so the methods below need no null check of their own.
        return googleApiClient.isConnected();
    }

    /**
     * Sign-out is tried only when the Games API is connected, and its exceptions are swallowed so
     * the disconnect and reset still run.
     */
    public void disconnect() {
        if (isConnected()) {
            try {
                if (googleApiClient.hasConnectedApi(Games.API)) {
                    Games.signOut(googleApiClient);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            googleApiClient.disconnect();
        }
        // Runs even when not connected, so a client that is still connecting or has failed is also
        // dropped.
        googleApiClient = null;

        // Resetting the count here lets the next connect pass the retry-limit check.
        Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    /**
     * Returns null when not connected, instead of connecting.
     */
    public String getPlayerName() {
        String playerName = null;
        if (isConnected()) {
            Player player = Games.Players.getCurrentPlayer(googleApiClient);
            playerName = player.getDisplayName();
        }
        return playerName;
    }

    /**
     * Returns null when not connected, instead of connecting.
     */
    public String getPlayerId() {
        String playerId = null;
        if (isConnected()) {
            Player player = Games.Players.getCurrentPlayer(googleApiClient);
            playerId = player.getPlayerId();
        }
        return playerId;
    }

    /**
     * Asks HiveGraph whether this device may use Play Games, stores the server's answer, and tells
     * the callback whether to connect and with what retry limit.
     */
    private void updateServerFlag(@NonNull final ServerAllowCallback callback) {
        HiveGraph.getInstance().deviceUsePGS(new HttpClient.HttpRequestListener() {
            @MainThread
            @Override
            public void onHttpRequest(@NonNull ResultAPI resultApi, HttpClient.HttpClientResponse result) {
                Logger.i(TAG, "onHttpRequest deviceUsePGS : " + resultApi);

                Boolean bUse_pgs = false;
                String errMsg = null;

                JSONObject json = null;
                try {
                    // A parse failure, including a null response, is caught and leaves json null.
                    json = new JSONObject(result.content);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resultApi.isSuccess()) {
                    // Retry limit from the last stored server value, or 1 if none has been stored.
                    int maxretrypgs = Integer.parseInt(Property.getInstance().getValue("social.pgs.max_retry", "1"));
                    // With a successful request but unparsable content, bUse_pgs stays false and
                    // errMsg stays null, so disallow receives a false result with a null message.
                    if (json != null) // Server Status Checking Success -> Server Status Update
                    {
                        Logger.i(TAG, "checkServerPGSOn json" + json.toString());
                        int errorCode = json.optInt("error_code", -1);
                        // Only error_code 0 updates the stored enable flag and retry limit; an
                        // absent maxretrypgs keeps the stored limit.
                        if (errorCode == 0) // error_code 0 : success
                        {
                            bUse_pgs = json.optBoolean("use_pgs", false);
                            maxretrypgs = json.optInt("maxretrypgs", maxretrypgs);
                            Property.getInstance().setValue("social.pgs.enable", String.valueOf(bUse_pgs));
                            Property.getInstance().setValue("social.pgs.max_retry", String.valueOf(maxretrypgs));
                            if (!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(Configuration.getContext());
                            }

                            if (!bUse_pgs) {
                                errMsg = "UsePGS Off(from Server)";
                            }
                        } else // other error codes: fall back to the locally stored flag
                        {
                            // Uses the flag stored by an earlier successful check; a missing value
                            // parses as false, and the message matters only when the flag is
                            // false.
                            bUse_pgs = Boolean.valueOf(Property.getInstance().getValue("social.pgs.enable"));
                            errMsg = "UsePGS Off(from Local)";
                        }
                    }

                    if (bUse_pgs) {
                        callback.allow(maxretrypgs);
                    } else {
                        callback.disallow(new ResultAPI(RESULT_CODE_FALSE, errMsg));
                    }
                } else {
                    // A failed HTTP request passes its own result to the caller unchanged.
                    callback.disallow(resultApi);
                }
            }
        });
    }

}

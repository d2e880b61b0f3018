/*
 * Drives sign-in against LoginCenter and Provision through chained asynchronous callbacks.
 * initialize asks for denied permissions, gets or updates the device id, reads the config, waits
 * for the terms agreement when asked, and ends with preLogin, which reports whether a stored
 * session can sign in again. login then runs a guest, stored-member or web sign-in, and a
 * successful one stores its keys and fills loginType and account. Keys such as auth.did and
 * social.uid persist in the shared Property store, while afterAgreement and selectUrl carry state
 * from one call to a later one.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.Auth;
import com.galvivo.Auth.Account;
import com.galvivo.Auth.AuthInitResult;
import com.galvivo.Auth.AuthMaintenanceActionType;
import com.galvivo.Auth.AuthMaintenanceInfo;
import com.galvivo.Auth.LoginType;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.helper.HiveDialog;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.Provision;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.userengagement.UserEngagement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sign-in on LoginCenter (guest and membership sessions) and Provision (the device id, the
 * terms agreement, notices and session logs). The stored keys live in Property; the signed-in
 * account and its login type live here.
 */
public class AuthImpl {

	/**
	 * Matched in onActivityResult to pick out UserAgreeDialog's agreement result.
	 */
	static final int REQUEST_AGREEMENT = 0x4175; // "Au"

	/**
	 * Intent action that opens UserAgreeDialog for the permission check rather than for the
	 * agreement.
	 */
	public static final String CHECK_PERMISSION = "com.galvivo.auth.CHECK_PERMISSION";

	private static final AuthImpl instance = new AuthImpl();

	private boolean isInitialize = false;
	private LoginType loginType = null;
	private Account account = null;
	/** The member-select page of the last login whose member holds another vid than the device. */
	private String selectUrl = null;
	/**
	 * How many sessions onStop keeps before sending them; replaced by the download reply on a
	 * first run and by each successful session log.
	 */
	private int sessionMaxNum = 1;
	/**
	 * Start of the current foreground stretch in whole seconds; 0 means none is open.
	 */
	private long sessionStartSec = 0;
	/**
	 * Set while the terms dialog is open, and run once from onActivityResult to continue
	 * initialize.
	 */
	private Runnable afterAgreement = null;

	public static AuthImpl getInstance() {
		return instance;
	}

	private AuthImpl() {
	}

	/**
	 * Loads the shared store on first use, so every stored read sees the file's contents.
	 */
	private static Property property() {
		Property property = Property.getInstance();
		if (!property.isLoaded())
			property.loadProperties(Configuration.getContext());
		return property;
	}

	private static void store(String key, String value) {
		Property property = property();
		property.setValue(key, value);
		// With autosave off setValue does not write, so the file is written here; either way every
		// store reaches disk at once.
		if (!property.isAutosave())
			property.writeProperties(Configuration.getContext());
	}

	private static String stored(String key) {
		return property().getValue(key);
	}

	/** A reply that failed in transport is -5, one whose errno is not 0 is -8. */
	private static ResultAPI failure(ResultAPI transport, int errno, String error) {
		// Transport errors come first: their message is passed on and any parsed errno is ignored.
		// Over a good connection, errno 3 with error "x" becomes -8 "errno=3, x".
		if (!transport.isSuccess())
			return new ResultAPI(-5, transport.errorMessage);
		return new ResultAPI(-8, "errno=" + errno + ", " + error);
	}

	public boolean getIsInitialize() {
		return isInitialize;
	}

	public LoginType getLoginType() {
		return loginType;
	}

	public Account getAccount() {
		return account;
	}

	// ---- initialize ----

	public void initialize(final Auth.AuthInitializeListener listener, Auth.EngagementListener engagementListener) {
		UserEngagement.getInstance().setEngagementListener(engagementListener);
		final Activity activity = (Activity) Configuration.getContext();
		// With denied permissions the chain waits for UserAgreeDialog to call back before it
		// continues; otherwise it continues at once.
		if (CheckPermission.getInstance().getDeniedPermissionList(activity).length > 0) {
			CheckPermission.getInstance().setListener(new CheckPermission.OnAuthCheckPermissionListener() {
				@Override
				public void onAuthCheckPermissionListener() {
					// Cleared before continuing, so a later permission callback does not start the
					// chain again.
					CheckPermission.getInstance().setListener(null);
					requestDid(listener);
				}
			});
			activity.startActivity(new Intent(activity, UserAgreeDialog.class).setAction(CHECK_PERMISSION));
		} else {
			requestDid(listener);
		}
	}

	/** A first run downloads a device id; later runs update the stored one. */
	private void requestDid(final Auth.AuthInitializeListener listener) {
		// A missing or empty device id marks the first run.
		final boolean isFirstRun = TextUtils.isEmpty(stored("auth.did"));
		HttpClient.HttpRequestListener onDid = new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				int errno;
				String error;
				String did;
				if (isFirstRun) {
					Provision.ResponseDownload download = new Provision.ResponseDownload(response.content);
					errno = download.errno;
					error = download.error;
					did = download.did;
					// Only the download reply carries session_max_num; an update keeps the current
					// value.
					sessionMaxNum = download.session_max_num;
				} else {
					Provision.ResponseUpdateDid update = new Provision.ResponseUpdateDid(response.content);
					errno = update.errno;
					error = update.error;
					did = update.did;
				}
				// An empty device id fails even with errno 0; over a good connection that reports
				// -8 "errno=0, ...".
				if (!result.isSuccess() || errno != 0 || TextUtils.isEmpty(did)) {
					listener.onAuthInitialize(failure(result, errno, error), null);
					return;
				}
				// Stored before the config request, so a later failure keeps the id, and the next
				// initialize updates it instead of downloading a new one.
				store("auth.did", did);
				requestConfig(listener);
			}
		};
		if (isFirstRun)
			Provision.getInstance().download(onDid);
		else
			Provision.getInstance().updateDid(onDid);
	}

	/** The config; when it asks for the terms, the player agrees in UserAgreeDialog first. */
	private void requestConfig(final Auth.AuthInitializeListener listener) {
		Provision.getInstance().getConfig(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Provision.ResponseGetConfig config = new Provision.ResponseGetConfig(response.content);
				if (!result.isSuccess() || config.errno != 0) {
					listener.onAuthInitialize(failure(result, config.errno, config.error), null);
					return;
				}
				// Any value other than 1 skips the terms.
				if (config.agreement_show != 1) {
					preLogin(listener);
					return;
				}
				// Kept as a field because the agreement ends in another activity's result; the
				// agreement request runs only after that result reaches onActivityResult.
				afterAgreement = new Runnable() {
					@Override
					public void run() {
						Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
							@Override
							public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
								Provision.ResponseAgreement agreement = new Provision.ResponseAgreement(response.content);
								if (!result.isSuccess() || agreement.errno != 0)
									listener.onAuthInitialize(failure(result, agreement.errno, agreement.error), null);
								else
									preLogin(listener);
							}
						});
					}
				};
				Activity activity = (Activity) Configuration.getContext();
				Intent intent = new Intent(activity, UserAgreeDialog.class)
						.putExtra("agreement_version", config.agreement_version)
						.putExtra("url", config.agreement_url);
				// The extra terms page is passed only when agreement_ex_show is 1.
				if (config.agreement_ex_show == 1)
					intent.putExtra("agreement_ex_url", config.agreement_ex_url);
				activity.startActivityForResult(intent, REQUEST_AGREEMENT);
			}
		});
	}

	private void preLogin(final Auth.AuthInitializeListener listener) {
		LoginCenter.getInstance().preLogin(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				LoginCenter.ResponsePreLogin preLogin = new LoginCenter.ResponsePreLogin(response.content);
				if (!result.isSuccess() || preLogin.errno != 0) {
					listener.onAuthInitialize(failure(result, preLogin.errno, preLogin.error), null);
					return;
				}
				// A member's session stored for the member that this device is known by can sign
				// in again by itself.
				boolean hasAccountSession = !TextUtils.isEmpty(stored("auth.account_session_key"))
						&& !TextUtils.isEmpty(stored("social.session_token"))
						&& TextUtils.equals(preLogin.uid, stored("social.uid"));
				// A guest session key alone is enough for a guest session.
				boolean hasGuestSession = !TextUtils.isEmpty(stored("auth.guest_session_key"));
				// Marked initialized, and analytics and promotion are started, before the listener
				// hears the result, so the listener's code can already use them.
				isInitialize = true;
				AnalyticsImpl.getInstance().initialize();
				PromotionImpl.getInstance().initialize();
				PromotionImpl.getInstance().sendCompanion();
				SocialGoogleImpl google = SocialGoogleImpl.getInstance();
				// A session is reported when either kind is stored; the type is AUTO when the
				// member's session qualifies and GUEST otherwise, even when neither does.
				listener.onAuthInitialize(new ResultAPI(), new AuthInitResult(hasAccountSession || hasGuestSession,
						hasAccountSession ? LoginType.AUTO : LoginType.GUEST, stored("auth.did"),
						google.isConnected(), google.getPlayerName(), google.getPlayerId()));
			}
		});
	}

	// ---- login ----

	public void login(final LoginType type, final Auth.AuthLoginListener listener) {
		// Any type other than these three is refused with -1; choosing between accounts has its
		// own entry point, showLoginSelection.
		switch (type) {
		case GUEST:
			guestLogin(listener);
			break;
		case AUTO:
			accountLogin(listener);
			break;
		case ACCOUNT:
			showMembershipSignIn(listener);
			break;
		default:
			listener.onAuthLogin(new ResultAPI(-1, "no login of type " + type), null, null, null);
		}
	}

	private void guestLogin(final Auth.AuthLoginListener listener) {
		LoginCenter.getInstance().guestLogin(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				LoginCenter.ResponseGuestLogin guest = new LoginCenter.ResponseGuestLogin(response.content);
				// errno 2000 is a blocked login; it is checked before the general errno test so
				// the caller gets block_message instead of the generic error text.
				if (result.isSuccess() && guest.errno == 2000) {
					listener.onAuthLogin(new ResultAPI(-8, guest.block_message), null, null, null);
					return;
				}
				if (!result.isSuccess() || guest.errno != 0) {
					listener.onAuthLogin(failure(result, guest.errno, guest.error), null, null, null);
					return;
				}
				// Stored before loggedIn, so a later account login that must choose can offer this
				// guest as the current account.
				store("auth.guest_vid", guest.guestVid);
				store("auth.guest_session_key", guest.guestSessionkey);
				loggedIn(LoginType.GUEST, new Account(guest.guestVid, null, stored("auth.did"), guest.guestSessionkey), listener);
			}
		});
	}

	/**
	 * The membership sign-in page in the web dialog; the page reports the member as
	 * c2s://hub/login?uid=...&session_token=..., and closing it first is a cancel.
	 */
	private void showMembershipSignIn(final Auth.AuthLoginListener listener) {
		// A one-element array because the anonymous listener must change it; it stops onClose from
		// reporting a cancel once a member has been reported.
		final boolean[] isSignedIn = { false };
		// The MEMBERSHIP base URL has no trailing slash, so "/login" joins with a single slash.
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/login";
		new SocialDialog(Configuration.getContext(), url, new SocialDialog.SocialDialogListener() {
			@Override
			public void onScheme(SocialDialog dialog, Uri uri) {
				String uid = uri.getQueryParameter("uid");
				String token = uri.getQueryParameter("session_token");
				// Links to other hosts, and hub links missing either value, are ignored and the
				// page stays open.
				if (!"hub".equals(uri.getHost()) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token))
					return;
				isSignedIn[0] = true;
				store("social.uid", uid);
				store("social.session_token", token);
				// Dismissed before the account login starts, so the web dialog is gone when the
				// listener is answered.
				dialog.dismiss();
				accountLogin(listener);
			}

			@Override
			public void onClose() {
				if (!isSignedIn[0])
					listener.onAuthLogin(new ResultAPI(-6, "sign-in closed"), null, null, null);
			}
		}).show();
	}

	/** LoginCenter.login with the stored member; a reply with a url asks which vid to keep. */
	private void accountLogin(final Auth.AuthLoginListener listener) {
		// Both the uid and the session token must be stored, as the membership page or an earlier
		// sign-in leaves them.
		if (TextUtils.isEmpty(stored("social.uid")) || TextUtils.isEmpty(stored("social.session_token"))) {
			listener.onAuthLogin(new ResultAPI(-1, "no member signed in"), null, null, null);
			return;
		}
		LoginCenter.getInstance().login(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				LoginCenter.ResponseLogin login = new LoginCenter.ResponseLogin(response.content);
				if (result.isSuccess() && login.errno == 2000) {
					listener.onAuthLogin(new ResultAPI(-8, login.block_message), null, null, null);
					return;
				}
				if (!result.isSuccess() || login.errno != 0) {
					listener.onAuthLogin(failure(result, login.errno, login.error), null, null, null);
					return;
				}
				String did = stored("auth.did");
				// A url means the member's vid differs from this device's. The listener gets
				// SELECT with the guest as current and the member as used, and nothing is stored
				// until a vid is bound.
				if (!TextUtils.isEmpty(login.url)) {
					selectUrl = login.url;
					Account current = new Account(stored("auth.guest_vid"), null, did, stored("auth.guest_session_key"));
					Account used = new Account(login.accountVid, stored("social.uid"), did, login.accountSessionkey);
					listener.onAuthLogin(new ResultAPI(), LoginType.SELECT, current, used);
					return;
				}
				// No conflict, so the member's session is stored and the login completes.
				signedIn(login.accountVid, login.accountSessionkey, listener);
			}
		});
	}

	/** The member's session. */
	private void signedIn(String vid, String sessionKey, Auth.AuthLoginListener listener) {
		// Shared by the direct account login and bindLogin; the account is built from the stored
		// uid and device id.
		store("auth.account_vid", vid);
		store("auth.account_session_key", sessionKey);
		loggedIn(LoginType.ACCOUNT, new Account(vid, stored("social.uid"), stored("auth.did"), sessionKey), listener);
	}

	/**
	 * A successful login: after the answer, the engagement events that waited for it run, the
	 * trackers get the Login event and the push server gets the token under the account.
	 */
	private void loggedIn(LoginType type, Account signedIn, Auth.AuthLoginListener listener) {
		// Set before answering, so the listener can read getLoginType and getAccount at once.
		loginType = type;
		account = signedIn;
		listener.onAuthLogin(new ResultAPI(), loginType, account, null);
		// Runs only after the listener has been answered, so events held back until login see the
		// account.
		UserEngagement.getInstance().canHandleEvents();
		AnalyticsImpl.getInstance().sendEvent(AnalyticsImpl.AnalyticsDefineEvent.LOGIN.getValue());
		PushImpl.getInstance().sendToken();
	}

	/** The member-select page, posted the two accounts; the vid chosen there is bound. */
	public void showLoginSelection(Map<String, Object> currentVID, Map<String, Object> usedVID, final Auth.AuthLoginListener listener) {
		// Only an account login that returned a url leaves selectUrl set; without one there is
		// nothing to show.
		if (TextUtils.isEmpty(selectUrl)) {
			listener.onAuthLogin(new ResultAPI(-1, "no account to select"), null, null, null);
			return;
		}
		// Both maps go as JSON, URL-encoded into a form body: current={"vid":"1"} becomes
		// current=%7B%22vid%22%3A%221%22%7D.
		String postData = "current=" + Uri.encode(new JSONObject(currentVID).toString())
				+ "&used=" + Uri.encode(new JSONObject(usedVID).toString());
		new LoginCenterSelectDialog(Configuration.getContext(), selectUrl, postData, new LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener() {
			@Override
			public void onWebViewFinish(String select) {
				// An empty choice, as when the page closes without one, is reported as a cancel
				// (-6).
				if (TextUtils.isEmpty(select))
					listener.onAuthLogin(new ResultAPI(-6, "no account selected"), null, null, null);
				else
					bindLogin(select, listener);
			}
		}).show();
	}

	public void bindLogin(String selectedVID, final Auth.AuthLoginListener listener) {
		LoginCenter.getInstance().update(selectedVID, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				LoginCenter.ResponseUpdate update = new LoginCenter.ResponseUpdate(response.content);
				if (!result.isSuccess() || update.errno != 0) {
					listener.onAuthLogin(failure(result, update.errno, update.error), null, null, null);
					return;
				}
				// Cleared only on success, so a failed bind can be tried again through
				// showLoginSelection.
				selectUrl = null;
				signedIn(update.accountVid, update.accountSessionkey, listener);
			}
		});
	}

	public void logout(final Auth.AuthLogoutListener listener) {
		LoginCenter.getInstance().logout(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				LoginCenter.ResponseLogout logout = new LoginCenter.ResponseLogout(response.content);
				if (!result.isSuccess() || logout.errno != 0) {
					listener.onAuthLogout(failure(result, logout.errno, logout.error));
					return;
				}
				// Cleared only after the server confirms; on a failure the session stays.
				forgetSession();
				// Sent after the account is cleared, so the push server gets the token without the
				// account.
				PushImpl.getInstance().sendToken();
				listener.onAuthLogout(new ResultAPI());
			}
		});
	}

	private void forgetSession() {
		// The device id and the guest vid survive, so the next guest login continues on the same
		// device.
		for (String key : new String[] { "auth.account_vid", "auth.account_session_key", "auth.guest_session_key", "social.uid", "social.session_token" })
			store(key, null);
		loginType = null;
		account = null;
		selectUrl = null;
	}

	/** Forgets the stored and the in-memory sign-in state; the device id stays. */
	public void reset() {
		forgetSession();
		// Goes beyond logout by also dropping the guest vid; auth.did stays, so the next
		// initialize updates it instead of downloading a new one.
		store("auth.guest_vid", null);
		isInitialize = false;
	}

	// ---- terms, notices, adult confirmation ----

	public void showTerms(final Auth.AuthShowTermsListener listener) {
		Provision.getInstance().getAgreement(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Provision.ResponseGetAgreement agreement = new Provision.ResponseGetAgreement(response.content);
				// A missing review URL counts as a failure; with errno 0 over a good connection
				// that is -8 "errno=0, ...".
				if (!result.isSuccess() || agreement.errno != 0 || TextUtils.isEmpty(agreement.agreement_review_url)) {
					listener.onAuthShowTerms(failure(result, agreement.errno, agreement.error));
					return;
				}
				new SocialDialog(Configuration.getContext(), agreement.agreement_review_url, new SocialDialog.SocialDialogListener() {
					@Override
					public void onScheme(SocialDialog dialog, Uri uri) {
					}

					@Override
					public void onClose() {
						// The page sends nothing back, and closing it is always reported as
						// success.
						listener.onAuthShowTerms(new ResultAPI());
					}
				}).show();
			}
		});
	}

	public void checkMaintenance(final boolean isShow, final Auth.AuthMaintenanceListener listener) {
		Provision.getInstance().getNotice(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Provision.ResponseGetNotice notice = new Provision.ResponseGetNotice(response.content);
				if (!result.isSuccess() || notice.errno != 0) {
					listener.onAuthMaintenance(failure(result, notice.errno, notice.error), null);
					return;
				}
				// Any value but 1 means no notice, reported as success with null info.
				if (notice.notice_show != 1) {
					listener.onAuthMaintenance(new ResultAPI(), null);
					return;
				}
				AuthMaintenanceActionType action = null;
				// Matches notice_action against each type's value; no match leaves the action
				// null, and when two types match the last one wins.
				for (AuthMaintenanceActionType type : AuthMaintenanceActionType.values()) {
					if (type.getValue() == notice.notice_action)
						action = type;
				}
				final AuthMaintenanceInfo info = new AuthMaintenanceInfo(notice.notice_title, notice.notice_message,
						notice.notice_button, action, notice.notice_url, notice.remaining_time);
				// Without isShow the caller gets the notice and shows it itself.
				if (!isShow) {
					listener.onAuthMaintenance(new ResultAPI(), info);
					return;
				}
				new HiveDialog.Builder(Configuration.getContext()).setTitle(info.title).setMessage(info.message)
						.setButton1(info.button, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only OPEN_URL with a URL opens the browser; the dialog is
								// already dismissed, and the listener is told in every case.
								if (info.action == AuthMaintenanceActionType.OPEN_URL && !TextUtils.isEmpty(info.url))
									Configuration.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
								listener.onAuthMaintenance(new ResultAPI(), info);
							}
						}).create().show();
			}
		});
	}

	public void showAdultConfirm(final Auth.AuthAdultConfirmListener listener) {
		final Context context = Configuration.getContext();
		final boolean[] isAnswered = { false };
		// No sits on the left and yes on the right; back or cancel answers like no. A missing
		// string resource leaves its view hidden, because HiveDialog hides views that have no
		// text.
		new HiveDialog.Builder(context)
				.setTitle(Resource.getString(context, "hive_auth_adult_confirm_title"))
				.setMessage(Resource.getString(context, "hive_auth_adult_confirm_message"))
				.setButton1(Resource.getString(context, "hive_auth_adult_confirm_no"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onAuthAdultConfirm(new ResultAPI(-6, "not confirmed"));
					}
				})
				.setButton2(Resource.getString(context, "hive_auth_adult_confirm_yes"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onAuthAdultConfirm(new ResultAPI());
					}
				})
				.setCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						listener.onAuthAdultConfirm(new ResultAPI(-6, "not confirmed"));
					}
				}).create().show();
	}

	// ---- the activity's callbacks, as HiveActivity forwards them ----

	public void onStart(Activity activity) {
		// Whole seconds since the epoch; onStop measures the session from this value.
		sessionStartSec = System.currentTimeMillis() / 1000;
	}

	/** Records the session; once session_max_num are kept, they go to the server. */
	public void onStop(Activity activity) {
		// With no start recorded, as on a stop without a start or a second stop, nothing is
		// recorded.
		if (sessionStartSec == 0)
			return;
		long now = System.currentTimeMillis() / 1000;
		JSONArray sessions;
		try {
			String kept = stored("auth.session_data");
			sessions = TextUtils.isEmpty(kept) ? new JSONArray() : new JSONArray(kept);
			// A start at 1000 and a stop at 1090 add {"start":1000,"length":90}.
			sessions.put(new JSONObject().put("start", sessionStartSec).put("length", now - sessionStartSec));
		} catch (Exception e) {
			Logger.w(Auth.TAG, "session_data: " + e);
			// Stored text that does not parse is dropped together with this session, leaving an
			// empty list.
			sessions = new JSONArray();
		}
		// Reset so that a repeated stop cannot log the same stretch twice.
		sessionStartSec = 0;
		// Written before the threshold test, so sessions below the threshold wait for later stops.
		store("auth.session_data", sessions.toString());
		// With the default of 1 every stop sends; if the download set 3, the third stored session
		// triggers the send.
		if (sessions.length() < sessionMaxNum)
			return;
		Provision.getInstance().sessionLog(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Provision.ResponseSessionLog sessionLog = new Provision.ResponseSessionLog(response.content);
				// On failure the stored sessions stay and are sent on a later stop, together with
				// the ones added meanwhile.
				if (!result.isSuccess() || sessionLog.errno != 0)
					return;
				// The server sets the next threshold, and the stored sessions are cleared.
				sessionMaxNum = sessionLog.session_max_num;
				store("auth.session_data", null);
			}
		});
	}

	/** The terms agreement's end goes on with the initialize that started it. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Other request codes, and results with no agreement pending, are ignored; resultCode is
		// not checked, so closing the dialog in any way also continues.
		if (requestCode != REQUEST_AGREEMENT || afterAgreement == null)
			return;
		Runnable next = afterAgreement;
		// Cleared before running, so a repeated result cannot send the agreement twice.
		afterAgreement = null;
		next.run();
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		Logger.d(Auth.TAG, "onRequestPermissionsResult " + requestCode);
	}
}

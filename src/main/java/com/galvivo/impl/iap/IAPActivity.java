package com.galvivo.impl.iap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.onestore.OneStore;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class IAPActivity extends Activity {

	/**
	 * Set only in the PLAYSTORE_ACTION branch; onActivityResult passes results to it while it is
	 * non-null, and onDestroy clears it.
	 */
	PlayStoreHelper mHelper;
	/**
	 * Runs the 10 second page-load timeout posted by WebViewCallBack; onDestroy and every
	 * onPageStarted clear its queue so only the newest timeout can fire.
	 */
	Handler mHandler = null;

	// for webview
	WebView mWebView = null;

	// for lebi iap : set webview buttons
	ImageView mBackButton = null;
	/**
	 * Both buttons are built only by createBaseView in the LEBISTORE_ACTION flow; in the other web
	 * flow they stay null, which is why onPageFinished checks mBackButton before touching it.
	 */
	ImageView mCloseButton = null;

	// for hiveiap action
	IAPConstants.Action.ACTIVITY_ACTION_NAME ACTION_STATE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.v("[HiveIAP] HiveIAPActivity onCreate: " + getIntent().getAction());

		mHandler = new Handler();

		// The intent action picks exactly one flow; each branch stores ACTION_STATE before doing
		// anything else because createWebView and the WebView callbacks read it.
		if (TextUtils.equals(getIntent().getAction(), IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue())) { // showPayment
			// Must be set before createWebView, whose empty-URL check only loads the bundled
			// market-selection HTML when the state is already PAYMENT_ACTION.
			this.ACTION_STATE = IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION;

			// An empty marketSelectUrl makes createWebView show the bundled HTML instead of a
			// remote page; a non-empty body turns the load into a POST.
			String marketSelectUrl = getIntent().getExtras().getString("market_select_url");
			String market_select_body_data = getIntent().getExtras().getString("market_select_body_data");

			Logger.v("[HiveIAP] HiveIAPActivity marketSelectUrl: " + marketSelectUrl + ", market_select_body_data: " + market_select_body_data);
			mWebView = createWebView(marketSelectUrl, market_select_body_data);

			setContentView(mWebView);
		} else if (TextUtils.equals(getIntent().getAction(), IAPConstants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue())) { // purchase : for playstore item purchase
			this.ACTION_STATE = IAPConstants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION;

			// get instance
			PlayStore mPlayStore = PlayStore.getInstance(this, null); // this === IAPActivity
			// When no PlayStore instance is available, the activity finishes without calling any
			// purchase listener.
			if (mPlayStore != null) { 
				// get new playstore helper
				this.mHelper = mPlayStore.getGooglePlayHelper(); // new playstore helper

				// get new purchase finished listener
				PlayStore.OnPlayStorePurchaseFinishedListener purchaseListener = mPlayStore.getOnPurchaseFinishedListener(); // receiver

				// hiveiap_pid is the game-side product id echoed back to the listener, while
				// marketPid is the id sent to Play billing.
				String pid = getIntent().getExtras().getString("hiveiap_pid");
				String marketPid = getIntent().getExtras().getString("hiveiap_marketPid");
				String developerPayload = getIntent().getExtras().getString("hiveiap_developer_payload");
				// request purchase
				playStoreLaunchPurchaseFlow(pid, marketPid, developerPayload, purchaseListener);
			}
			else {
				Logger.e("[HiveIAP] PlayStoreActivity onCreate failed");
				finish();
			}
		} else if (TextUtils.equals(getIntent().getAction(), IAPConstants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue())) { // purchase show payment : for lebistore iap
			this.ACTION_STATE = IAPConstants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION;

			String chargeUrl = getIntent().getExtras().getString("show_charge_url");
			String bodyData = getIntent().getExtras().getString("show_charge_body_data");
			Logger.i("[HiveIAP] LebiStoreActivity mChargeUrl: " + chargeUrl);
			Logger.i("[HiveIAP] LebiStoreActivity mBodyData: " + bodyData);

			// Stock Android icons are used for the navigation bar; only the close icon is
			// recolored, while the back icon is later greyed or cleared by onPageFinished.
			Bitmap backImg = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_rew);
			Bitmap closeImg = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel);
			// Turns the close icon into pure black or white pixels with raised alpha so it stays
			// visible over the bar.
			closeImg = convertBlackNWhite(closeImg);

			mWebView = createWebView(chargeUrl, bodyData);

			setContentView(createBaseView(this, mWebView, backImg, closeImg));
		} else if (TextUtils.equals(getIntent().getAction(), IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue())) { // purchase init : for product info
			this.ACTION_STATE = IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION;

			// get new productinfo finished listener
			OneStore.OnOneStoreProductInfoFinishedListener listener = OneStore.getInstance(this, null).getOnProductInfoFinishedListener(); // receiver

			// get param
			String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
			// getBoolean defaults to false when the extra is absent, so a missing flag selects the
			// release plugin.
			boolean isDevelop = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");

			// request product info
			oneStoreSendProductInfoRequest(marketAppId, isDevelop, listener);
		} else if (TextUtils.equals(getIntent().getAction(), IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue())) { // purchase : for onestore item purchase
			this.ACTION_STATE = IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION;

			// get new purchase finished listener
			OneStore.OnOneStorePurchaseFinishedListener listener = OneStore.getInstance(this, null).getOnPurchaseFinishedListener(); // receiver

			// get param
			String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
			String pid = getIntent().getExtras().getString("hiveiap_onestore_pid");
			String marketPid = getIntent().getExtras().getString("hiveiap_onestore_market_pid");
			boolean isDevelop = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");

			// request purchase
			oneStoreSendPaymentRequest(marketAppId, pid, marketPid, isDevelop, listener);
		} else {
			// An unrecognized action leaves no work to do, so the activity closes at once.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.v("[HiveIAP] HiveIAPActivity onDestroy");

		// Dropping the helper makes any late onActivityResult fall through to the default
		// handling.
		mHelper = null;

		// A pending page timeout would load into the destroyed web view.
		mHandler.removeCallbacksAndMessages(null);
		if (mWebView != null)
			mWebView.destroy();

		super.onDestroy();
	}

	//==============================================
	// new Activity Event
	//==============================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v("[HiveIAP] HiveIAPActivity onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ", data " + data);

		// The helper returns true only for a result it recognizes, such as the request code chosen
		// in playStoreLaunchPurchaseFlow; everything else goes to the default Activity handling.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Logger.i("[HiveIAP] PlayStoreActivity onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Logger.v("[HiveIAP] HiveIAPActivity onKeyDown: ACTION_DOWN");
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				// Back first walks the web history; only at the first page does it try to close.
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (this.ACTION_STATE != IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
						finish();
					}
				}

				// Returning true consumes every back press, including the one ignored in
				// PAYMENT_ACTION, so the default Activity back behavior never runs.
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.v("[HiveIAP] HiveIAPActivity onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}

	//==============================================
	// special methods
	//==============================================

	@SuppressLint("TrulyRandom")
	void playStoreLaunchPurchaseFlow(final String pid, final String marketPid, String developerPayload,
			final PlayStore.OnPlayStorePurchaseFinishedListener purchaseListener) {
		try {
			Logger.i("[HiveIAP] PlayStoreActivity developer payload " + developerPayload);

			// A random request code lets the helper tell its own result apart in onActivityResult;
			// a negative draw is replaced by its negation.
			int requestCode = new SecureRandom().nextInt();
			if (requestCode < 0) {
				requestCode = -requestCode;
			}

			Logger.i("[HiveIAP] PlayStoreActivity launchPurchaseFlow: " + marketPid);
			// The listener below is the only path that finishes the activity on a started
			// purchase, so each branch of it reports once to purchaseListener and then falls
			// through to finish().
			mHelper.launchPurchaseFlow(this, marketPid, requestCode, new PlayStoreHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
					Logger.i("[HiveIAP] PlayStoreActivity onIabPurchaseFinished: " + result + ", purchase: " + purchase);

					// Failures are sorted into three results: already owned maps to -10 with a
					// restore message, user cancel maps to -6, and any other response code maps to
					// -8 with that code in the message.
					if (result.isFailure()) {
						if (result.getResponse() == 7) {
							// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
							Logger.d("[HiveIAP] PlayStoreActivity purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
							purchaseListener.onPurchaseFinishedListener(
									new ResultAPI(-10, "[HiveIAP] PlayStore need restore"), pid, marketPid,
									null);
						} else if (result.getResponse() == -1005) {
							// IABHELPER_USER_CANCELLED
							Logger.d("[HiveIAP] PlayStoreActivity purchase user canceled");
							purchaseListener.onPurchaseFinishedListener(
									new ResultAPI(-6, "[HiveIAP] PlayStore user canceled"), pid, marketPid,
									null);
						} else {
							// failed
							Logger.d("[HiveIAP] PlayStoreActivity purchase failed: " + result.getResponse());
							purchaseListener.onPurchaseFinishedListener(new ResultAPI(-8,
									"[HiveIAP] PlayStore purchase failed: code-" + result.getResponse() + ", " + result.toString()), pid, marketPid,
									null);
						}
					} else {
						// success
						Logger.d("[HiveIAP] PlayStoreActivity purchase successful");

						// check property
						if (!Property.getInstance().isLoaded()) {
							// Properties are loaded on demand so the setValue calls below write
							// into the stored set rather than an unloaded one.
							Property.getInstance().loadProperties(IAPActivity.this);
						}

						// save receipt
						Property.getInstance().setValue("iap.purchase_transaction", IAPKeys.PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE);
						// The transaction marker and game pid are recorded before the listener
						// hears of success, so they are already in place when the caller reacts.
						Property.getInstance().setValue("iap.purchase_transaction_game_pid", purchase.getPid());

						// save property
						if (!Property.getInstance().isAutosave()) {
							Property.getInstance().writeProperties(IAPActivity.this);
						}

						// The success result carries the PlayStorePurchase; every failure path
						// above passes null instead.
						purchaseListener.onPurchaseFinishedListener(
								new ResultAPI(0,
										"[HiveIAP] PlayStoreActivity purchase successful"), pid,
								marketPid, purchase);
					}

					// finish IAPActivity
					finish();
				}
			}, developerPayload);
		} catch (Exception e) {
			// An exception while launching means no purchase callback will come, so the failure is
			// reported here and the activity is closed directly.
			Logger.w("[HiveIAP] PlayStoreActivity launchPurchaseFlow exception: " + e.toString());
			purchaseListener.onPurchaseFinishedListener(
					new ResultAPI(-8,
							"[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid,
					marketPid, null);
			finish();
		}
	}

	/**
	 * Holds the in-flight product-info callback from creation until one of its three terminal
	 * paths (response, error, or empty request id) sets it back to null.
	 */
	private IapPlugin.RequestCallback requestProductInfoCallback = null;

	void oneStoreSendProductInfoRequest(String marketAppId, boolean isDevelop, final OneStore.OnOneStoreProductInfoFinishedListener listener) {
		Logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + marketAppId + ", isStaging: " + isDevelop);

		// isDevelop selects the plugin's development or release mode; the same plugin instance is
		// exited on every terminal path.
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(this, isDevelop ? "development" : "release");

		// clear callback
		this.requestProductInfoCallback = null;

		// Each terminal path of this callback calls the listener once, clears the field, exits the
		// plugin and finishes, so the activity never outlives the request.
		this.requestProductInfoCallback = new IapPlugin.RequestCallback() {

			@Override
			public void onResponse(final IapResponse data) {
				Logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");

				Response response = null;
				ResultAPI result = null;

				// An absent or zero-length body is reported as -5 without trying to parse it.
				if (data == null || data.getContentLength() == 0) {
					final String msg = "[HiveIAP] OneStore onResponse() response data is null.";
					Logger.w(msg);

					result = new ResultAPI(-5, msg);
				} else {
					response = ConverterFactory.getConverter().fromJson(data.getContentToString());
					if (response == null) {
						final String msg = "[HiveIAP] OneStore response is null.";
						Logger.w(msg);

						result = new ResultAPI(-5, msg);
					} else {
						StringBuffer sb = new StringBuffer("requestProductInfo - onResponse() From: \n----------\n");
						sb.append(data.getContentToString()).append("\n----------\n");
						sb.append("To:" + response.toString()).append("\n----------");

						Logger.i("[HiveIAP] OneStore " + sb.toString());

						// check resultcode
						if (TextUtils.equals("0000", response.result.code)) {
							// Success needs both result code 0000 and a non-null product list;
							// with either missing, response is set to null so the listener never
							// receives a half-valid response alongside a failure result.
							List<Response.Product> productList = response.result.product;
							if (productList != null) {
								final String msg = "[HiveIAP] OneStore initialize success";
								Logger.d(msg);

								result = new ResultAPI(0, msg);
							} else {
								final String msg = "[HiveIAP] OneStore productList is null";
								Logger.w(msg);

								// Nulled so the listener gets a null response paired with the -8
								// result.
								response = null;
								result = new ResultAPI(-8, msg);
							}
						} else {
							final String msg = "[HiveIAP] OneStore requestProductInfo error: " + response.result.code + ", msg: " + response.result.message;
							Logger.w(msg);

							response = null;
							result = new ResultAPI(-8, msg);
						}
					}
				}

				// The listener receives the parsed Response only on success; on every failure the
				// second argument is null.
				listener.onOneStoreProductInfoFinishedListener(result, response);

				// Cleared before exit() and finish() so the field does not keep the finished
				// callback.
				requestProductInfoCallback = null;
				oneStoreIapPlugin.exit();

				// finish IAPActivity
				finish();
			}

			@Override
			public void onError(final String reqid, final String errcode, final String errmsg) {
				Logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: " + reqid + " code: " + errcode + " msg: "
						+ errmsg);

				listener.onOneStoreProductInfoFinishedListener(new ResultAPI(-8,
						"[HiveIAP] OneStore requestProductInfo : onError() identifier: " + reqid + " code: " + errcode + " msg: "
								+ errmsg), null);

				requestProductInfoCallback = null;
				oneStoreIapPlugin.exit();

				// finish IAPActivity
				finish();
			}
		};

		// FOREGROUND_IF_NEEDED lets the plugin show its own UI only when it must; the returned id
		// is the only sign the request was accepted.
		String requestId = oneStoreIapPlugin.sendCommandProductInfo(this.requestProductInfoCallback,
				ProcessType.FOREGROUND_IF_NEEDED, marketAppId);
		// An empty request id means no callback will arrive, so this path does the callback's
		// cleanup itself: report -5, clear the field, exit the plugin and finish.
		if (TextUtils.isEmpty(requestId)) {
			Logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");

			listener.onOneStoreProductInfoFinishedListener(new ResultAPI(-5,
					"[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid"), null);
			
			requestProductInfoCallback = null;
			oneStoreIapPlugin.exit();

			// finish IAPActivity
			finish();
		} else {
			Logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requestId);
		}
	}

	/**
	 * Holds the in-flight payment callback until its response, its error or an empty request id
	 * clears it, mirroring requestProductInfoCallback.
	 */
	private IapPlugin.RequestCallback requestPaymentCallback = null;

	void oneStoreSendPaymentRequest(String marketAppId, final String pid, final String marketPid, boolean isDevelop, final OneStore.OnOneStorePurchaseFinishedListener purchaseListener) {
		Logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", pid: " + pid + ", marketPid: " + marketPid + ", isStaging: " + isDevelop);

		// The OneStore payment is built from the market app id and marketPid; the game pid is
		// never sent and is only echoed back to the listener.
		final PaymentParams paymentParams = new PaymentParams.Builder(marketAppId, marketPid).build();
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(this, isDevelop ? "development" : "release");

		// clear callback
		this.requestPaymentCallback = null;

		this.requestPaymentCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(final IapResponse data) {
				Logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

				String responseData = null;
				ResultAPI result = null;

				// Unlike the product-info callback, this check also treats a negative content
				// length as empty.
				if (data == null || data.getContentLength() <= 0) {
					Logger.w("[HiveIAP] OneStore onResponse() response data is null.");

					result = new ResultAPI(-5, "[HiveIAP] OneStore onResponse() response data is null.");
				} else {
					Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

					if (response == null) {
						Logger.w("[HiveIAP] OneStore onResponse() invalid response data");

						result = new ResultAPI(-5, "[HiveIAP] OneStore onResponse() invalid response data");
					} else {
						StringBuffer sb = new StringBuffer("requestPurchaseItem - onResponse() From: \n----------\n");
						sb.append(data.getContentToString()).append("\n----------\n");
						sb.append("To:" + response.toString()).append("\n----------");
						Logger.i("[HiveIAP] OneStore " + sb.toString());

						// check resultcode
						if (TextUtils.equals("0000", response.result.code)) {
							// Only result code 0000 records the receipt, and only this branch
							// fills responseData, so the listener's raw-response argument is null
							// on every failure.
							Logger.i("[HiveIAP] OneStore onResponse() response code success");

							// check property
							if (!Property.getInstance().isLoaded()) {
								Property.getInstance().loadProperties(IAPActivity.this);
							}

							// save receipt
							Property.getInstance().setValue("iap.purchase_transaction", IAPKeys.PURCHASE_TRANSACTION_VALUE_ONESTORE);
							// Besides the market marker and game pid, the raw OneStore response
							// body is stored so the receipt is available outside this activity.
							Property.getInstance().setValue("iap.purchase_transaction_game_pid", pid);
							Property.getInstance().setValue("iap.purchase_transaction_onestore_response", data.getContentToString());

							// save property
							if (!Property.getInstance().isAutosave()) {
								Property.getInstance().writeProperties(IAPActivity.this);
							}

							responseData = data.getContentToString();
							result = new ResultAPI(0, "[HiveIAP] OneStore purchase success");

						} else if (TextUtils.equals("9100", response.result.code) || TextUtils.equals("9200", response.result.code) || TextUtils.equals("9300", response.result.code)) {
							// Codes 9100, 9200 and 9300 are all treated as a user cancel and
							// reported as -6; any other non-0000 code becomes -8 with the code and
							// message.
							Logger.d("[HiveIAP] OneStore Failed to request to purchase a item - user cancel");

							result = new ResultAPI(-6, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
						} else {
							Logger.w("[HiveIAP] OneStore Failed to request to purchase a item");

							result = new ResultAPI(-8, "[HiveIAP] OneStore Failed to request to purchase a item: " + response.result.code + ", " + response.result.message);
						}
					}
				}

				// Called exactly once per response; responseData holds the raw JSON string only
				// after a 0000 result.
				purchaseListener.onOneStorePurchaseFinishedListener(result, pid, marketPid, responseData);

				requestPaymentCallback = null;
				oneStoreIapPlugin.exit();

				// finish IAPActivity
				finish();
			}

			@Override
			public void onError(final String reqid, final String errcode, final String errmsg) {
				Logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + reqid + " code: " + errcode + " msg: "
						+ errmsg);

				ResultAPI result = null;
				// Error code -101 is the only error mapped to a user cancel (-6); all other errors
				// become -8 with the id, code and message.
				if (TextUtils.equals("-101", errcode)) {
					result = new ResultAPI(-6, "[HiveIAP] OneStore requestPurchaseItem - user cancel");
				} else {
					result = new ResultAPI(-8, "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + reqid + " code: " + errcode + " msg: "
							+ errmsg);
				}

				purchaseListener.onOneStorePurchaseFinishedListener(result, pid, marketPid, null);

				requestPaymentCallback = null;
				oneStoreIapPlugin.exit();

				// finish IAPActivity
				finish();
			}
		};

		// As with product info, an empty request id means the callback will never run, so the
		// cleanup below repeats the callback's terminal steps.
		String requestId = oneStoreIapPlugin.sendPaymentRequest(this.requestPaymentCallback, paymentParams);
		if (TextUtils.isEmpty(requestId)) {
			Logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");

			purchaseListener.onOneStorePurchaseFinishedListener(new ResultAPI(-5,
					"[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid"), pid, marketPid, null);
			
			requestPaymentCallback = null;
			oneStoreIapPlugin.exit();

			// finish IAPActivity
			finish();
		} else {
			Logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
		}
	}

	//==============================================
	// private methods
	//==============================================

	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView(String strURL, String postString) {
		// Builds the WebView for both web flows and starts its first load; the caller must set
		// ACTION_STATE beforehand because the choice of load depends on it.
		WebView webview = new WebView(this);

		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		webview.setLayoutParams(params);

		// A scale of 0 leaves the initial zoom to the WebView's default.
		webview.setInitialScale(0);
		webview.setPadding(0, 0, 0, 0);

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);

		// webview set WebViewClient
		webview.setWebViewClient(new WebViewCallBack());

		// JELLY_BEAN_MR2 is API 18, so caching is turned off only on API 19 and above.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		// JavaScript alert() calls are shown as a native non-cancelable dialog; confirm() on OK
		// lets the page's script resume.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(IAPActivity.this).setTitle("AlertDialog").setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
				return true;
			};
		});

		// webview load
		if ((TextUtils.isEmpty(strURL) && this.ACTION_STATE == IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION)) { // for showPayment
			Logger.d("[HiveIAP] HiveIAPActivity webview local loadData");

			// Chosen when no URL was given in PAYMENT_ACTION: the market-selection page is loaded
			// from bundled HTML instead of the network.
			String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());

			// below API 16, escape '%' as &#37; before loadData
			if (Build.VERSION.SDK_INT < 16) {
				// loadData reads '%' as the start of a URL escape, so older platforms get it
				// replaced by the HTML entity for the same character; from API 16 the charset is
				// given in the MIME type.
				data = data.replaceAll("%", "&#37;");
			}

			webview.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");

		} else if (!TextUtils.isEmpty(postString)) { // for showCharge
			// A non-empty post body means a POST, as in the LEBISTORE charge flow; an empty body
			// falls through to a plain GET on strURL.
			byte[] postData = null;
			try {
				// UTF-8 is always supported, so the catch branch leaves postData null only in
				// theory.
				postData = postString.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.w("[HiveIAP] HiveIAPActivity createWebView error: " + e.toString());
			}

			Logger.d("[HiveIAP] HiveIAPActivity webview postUrl: " + strURL + ", postData: " + postString);
			webview.postUrl(strURL, postData);
		} else {
			Logger.d("[HiveIAP] HiveIAPActivity webview loadUrl: " + strURL);
			webview.loadUrl(strURL);
		}

		return webview;
	}

	// add opacity
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		// Immutable bitmaps, such as ones decoded from resources, are copied into a mutable
		// ARGB_8888 bitmap because a Canvas needs a mutable target.
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		// Only the alpha byte is set, so opacity 128 gives the color 0x80000000.
		int colour = (opacity & 0xFF) << 24;
		// DST_IN keeps the existing pixels and multiplies their alpha by the drawn color's alpha:
		// with opacity 128 a fully opaque pixel ends with alpha about 128, and colors are
		// unchanged.
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}

	// to black n white bitmap
	private Bitmap convertBlackNWhite(Bitmap bmp) {
		// A copy is made when the input is immutable, and the result may therefore be a new bitmap
		// rather than bmp itself.
		Bitmap mutableBitmap = bmp.isMutable() ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, true);

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int pixel;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				pixel = mutableBitmap.getPixel(x, y);
				int A = Color.alpha(pixel);
				int R = Color.red(pixel);
				int G = Color.green(pixel);
				int B = Color.blue(pixel);
				// Weighted luminance of the pixel, e.g. R=G=B=200 gives about 200, which passes
				// the threshold and becomes white, while R=G=B=100 gives about 100 and becomes
				// black.
				int gray = (int) (0.2999 * R + 0.5870 * G + 0.1140 * B);

				// use 128 as threshold, above -> white, below -> black
				if (gray > 128) {
					gray = 255;
				} else {
					gray = 0;
				}

				// set 32bit color
				if (A + 200 > 255) {
					A = 255;
				} else {
					A += 200;
				}

				// Alpha is raised by 200 and capped at 255, e.g. 40 becomes 240 and 100 becomes
				// 255, so faint pixels turn nearly opaque.
				mutableBitmap.setPixel(x, y, Color.argb(A, gray, gray, gray));
			}
		}

		return mutableBitmap;
	}

	/**
	 * Wraps the WebView in a vertical layout under a horizontal bar holding the back and close
	 * buttons, and stores those buttons in fields so onPageFinished can update the back button.
	 */
	private View createBaseView(Context context, final WebView webView, Bitmap backImg, Bitmap closeImg) {
		// webview 사용시 최 상단 layout
		LinearLayout baseLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(layoutParams);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.TOP);

		// 최상단 navigation bar layout
		LinearLayout naviBarLayout = new LinearLayout(context);
		LinearLayout.LayoutParams naviParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		naviBarLayout.setLayoutParams(naviParams);
		naviBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		naviBarLayout.setGravity(Gravity.CENTER);

		// 백버튼, 닫기 버튼 layout add
		// back
		mBackButton = new ImageView(context);
		// Both buttons use MATCH_PARENT width with weight 1, so the bar splits its width evenly
		// between them.
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mBackButton.setLayoutParams(backParams);
		mBackButton.setImageBitmap(backImg);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing at the first page; onPageFinished also disables and greys this
				// button in that case.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		// close
		mCloseButton = new ImageView(context);
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mCloseButton.setLayoutParams(closeParams);
		mCloseButton.setImageBitmap(closeImg);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing here reports nothing to any listener; the activity simply ends.
				finish();
			}
		});

		// naviate bar add
		naviBarLayout.addView(mBackButton);
		naviBarLayout.addView(mCloseButton);

		// base layout add
		baseLayout.addView(naviBarLayout);
		// The WebView is added after the bar, so the bar sits at the top of the vertical layout.
		baseLayout.addView(webView);

		return baseLayout;
	}

	//==============================================
	// create for browser
	//==============================================

	class WebViewCallBack extends WebViewClient {
		/**
		 * Created on the first resource load and dismissed in onPageFinished; because the field
		 * stays non-null, it is not created or shown again for this client.
		 */
		ProgressDialog webProgressDialog = null;

		// for showPayment timeout
		boolean webViewTimeoutFlag = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.d("[HiveIAP] HiveIAPActivity onPageStarted url : " + url);

			// The timeout flag is shared by every load, not kept per page, so the runnable of an
			// earlier load is removed before this load's is posted.
			webViewTimeoutFlag = true;
			mHandler.removeCallbacksAndMessages(null);

			// 10 seconds waiting
			Runnable showPaymentLocalWebView = new Runnable() {
				@Override
				public void run() {
					// The flag is still true only if onPageFinished has not run since this load
					// started, so a page that finishes within 10 seconds cancels the fallback.
					if (webViewTimeoutFlag) {

						// Only the market-selection flow falls back to bundled HTML on timeout; in
						// other flows the timeout does nothing.
						if (IAPActivity.this.ACTION_STATE == IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) { // for showPayment
							String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());
							WebView mWebView = IAPActivity.this.mWebView;

							// below API 16, escape '%' as &#37; before loadData
							if (Build.VERSION.SDK_INT < 16) {
								data = data.replaceAll("%", "&#37;");
							}

							mWebView.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
						}
					}
				}
			};

			// 10000 ms = 10 s. Each onPageStarted posts a new runnable in place of the last one.
			// onPageFinished clearing the flag is what cancels the local fallback.
			mHandler.postDelayed(showPaymentLocalWebView, 10000);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The dialog is shown through runOnUiThread, so its show() call runs on the UI thread.
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(IAPActivity.this);
				webProgressDialog.setMessage("loading...");
				webProgressDialog.setCancelable(true);

				IAPActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}

			super.onLoadResource(view, url);
		}

		@Deprecated 
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.w("[HiveIAP] HiveIAPActivity (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);

			// For the market-selection flow a load error is hidden by showing the bundled HTML
			// page; other flows keep the default error handling.
			if (IAPActivity.this.ACTION_STATE == IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) { // for showPayment
				String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());

				// below API 16, escape '%' as &#37; before loadData
				if (Build.VERSION.SDK_INT < 16) {
					data = data.replaceAll("%", "&#37;");
				}

				view.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Errors from sub-resources such as images or scripts are passed to the default
			// handling, so only a failed main page is replaced with the bundled HTML.
			if (request.isForMainFrame()) {
				Logger.w("[HiveIAP] HiveIAPActivity onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());

				if (IAPActivity.this.ACTION_STATE == IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) { // for showPayment IAP
					String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());

					// below API 16, escape '%' as &#37; before loadData
					if (Build.VERSION.SDK_INT < 16) {
						data = data.replaceAll("%", "&#37;");
					}

					view.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
				} else { // default
					super.onReceivedError(view, request, error);
				}
			} else {
				super.onReceivedError(view, request, error);
			}
		}

		@TargetApi(23)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// HTTP error statuses are only logged; the page the server returned is still shown and
			// no fallback is loaded.
			Logger.d("[HiveIAP] HiveIAPActivity onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Deprecated
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d("[HiveIAP] HiveIAPActivity shouldOverrideUrlLoading url : " + url);

			boolean returnValue = false;

			try {
				if (url != null) {
					Uri uri = Uri.parse(url);

					if (TextUtils.equals("c2s", uri.getScheme())) {
						// c2s://
						if (TextUtils.equals("marketSelectResult", uri.getHost())) {
							// c2s://marketSelectResult
							String queryParameterName = uri.getQueryParameter("result");
							Logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + queryParameterName);

							// scheme IAPResult
							ResultAPI result = null;
							IAP.IAPType marketId = null;

							if (TextUtils.equals("apple", queryParameterName)) {
								result = new ResultAPI(0, "[HiveIAP] showPayment scheme success: apple");
								marketId = IAP.IAPType.APPLE_APPSTORE;
							} else if (TextUtils.equals("google", queryParameterName)) {
								result = new ResultAPI(0, "[HiveIAP] showPayment scheme success: google");
								marketId = IAP.IAPType.GOOGLE_PLAYSTORE;
							} else if (TextUtils.equals("lebi", queryParameterName)) {
								result = new ResultAPI(0, "[HiveIAP] showPayment scheme success: lebi");
								marketId = IAP.IAPType.HIVE_LEBI;
							} else if (TextUtils.equals("onestore", queryParameterName)) {
								result = new ResultAPI(0, "[HiveIAP] showPayment scheme success: onestore");
								marketId = IAP.IAPType.ONESTORE;
							} else {
								result = new ResultAPI(-8, "[HiveIAP] showPayment scheme fail: " + queryParameterName);
							}

							List<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();
							marketIds.add(marketId);

							// The chosen market is reported as a one-element list through the
							// listener held by IAPImpl, and then the screen is closed.
							IAPImpl.getInstance().internalOnShowPaymentListener.onIAPMarketInfo(result, marketIds);

							// finish IAPActivity
							finish();

							returnValue = true;
						}
					}
				}
			} catch (Exception e) {
				Logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
			}

			return returnValue;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer platforms call this overload; it hands the URL string to the older one so both
			// share one parsing path.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Logger.d("[HiveIAP] HiveIAPActivity WebViewCallBack onPageFinished url: " + url);

			// Clearing the flag here is what stops the 10 second runnable from replacing the page.
			webViewTimeoutFlag = false;

			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			// The back button reflects history after each load: enabled with its tint cleared when
			// there is a page to return to, otherwise disabled and tinted dark gray.
			if (mWebView.canGoBack()) {
				if (mBackButton != null) {
					mBackButton.setEnabled(true);
					mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if (mBackButton != null) {
					mBackButton.setEnabled(false);
					mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}
}

package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.Auth;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;

import java.io.UnsupportedEncodingException;

public class LoginCenterSelectDialog {
	private Dialog webViewDialog = null;
	private AuthLoginCenterSelectDialogListener authLoginCenterSelectDialogListener = null;
	private Context context;
	/**
	 * Set only by the c2s link handler; stays null when the dialog closes without such a link.
	 */
	private String select = null;

	public interface AuthLoginCenterSelectDialogListener {
		void onWebViewFinish(String select);
	}

	/**
	 * Builds no WebView or dialog; only the other constructor creates webViewDialog.
	 */
	public LoginCenterSelectDialog(Context context) {
		this.context = context;
		authLoginCenterSelectDialogListener = null;
	}

	public LoginCenterSelectDialog(Context context, String url, String postData,
	                     AuthLoginCenterSelectDialogListener onPostWebViewListener) {
		Logger.i(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + postData);
		this.context = context;
		authLoginCenterSelectDialogListener = onPostWebViewListener;
		// The WebView starts its POST here, so loading can begin before show is called.
		webViewDialog = onCreateWebViewDialog(createWebView(url, postData));
	}

	public void show() {
		Logger.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show");
		// Posted to the main looper so show can be called from any thread, since Dialog.show must
		// run on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				webViewDialog.show();
			}
		});
	}

	private Dialog onCreateWebViewDialog(final View customizeView) {
		// The theme is looked up by name at runtime; getIdentifier returns 0 when no such style
		// exists.
		Dialog dialog = new Dialog(context, 
					context.getResources().getIdentifier("hive_app_theme", "style", context.getPackageName()));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Destroys the WebView once the dialog is gone, before the listener receives
				// select.
				if (customizeView instanceof WebView)
					((WebView) customizeView).destroy();
				if (authLoginCenterSelectDialogListener != null)
					authLoginCenterSelectDialogListener.onWebViewFinish(select);
			}
		});

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		if (customizeView != null)
			dialog.setContentView(customizeView, params);

		return dialog;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private View createWebView(String strUrl, String postBody) {
		String postData = "";
		if (!TextUtils.isEmpty(postBody)) {
			postData = postBody;
		}
		WebView webview = new WebView(context);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setPadding(0, 0, 0, 0);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(params);
		webview.setWebViewClient(new WebViewCallBack());

		webview.getSettings().setJavaScriptEnabled(true);

		try {
			// A null or empty postBody becomes an empty POST body.
			webview.postUrl(strUrl, postData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return webview;
	}

	class WebViewCallBack extends WebViewClient {
		ProgressDialog webProgressDialog = null;
		/**
		 * Stops a second c2s link or a repeated callback from handling the result again after
		 * dismiss was requested.
		 */
		boolean isProgressingScheme = false;

		@Override
		public void onLoadResource(WebView view, String url) {
			// Created once per WebViewCallBack, on the first resource load; the field is never
			// reset, so later page loads show no progress dialog.
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(context);
				webProgressDialog.setMessage(getLoadingText());
				webProgressDialog.setCancelable(true);
				webProgressDialog.show();
			}
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				try {
					Uri uri = Uri.parse(url);

					if (TextUtils.equals("c2s", uri.getScheme())
							&& TextUtils.equals("logincenter", uri.getHost())
							&& !isProgressingScheme) {
						isProgressingScheme = true; // prevent contiguous schemes
						select = uri.getQueryParameter("vid");
						webViewDialog.dismiss();						
						return true;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used on Android N and later; it delegates to the string form so both callbacks share
			// one handler.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (webProgressDialog != null && webProgressDialog.isShowing())
				webProgressDialog.dismiss();
		}

		private String getLoadingText() {
			return Resource.getString(context, "hive_logincenter_select_dialog_loading");
		}
	}
}

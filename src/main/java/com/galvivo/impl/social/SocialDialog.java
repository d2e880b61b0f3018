/*
 * Wraps a full-screen WebView dialog. The constructor inflates the layout and wires the web
 * client, the top-bar buttons and the dismiss listener, then loads the starting url. Page loads
 * show and hide a spinner, and the url passed in is kept for the home button.
 */
package com.galvivo.impl.social;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.base.Resource;

/**
 * The SDK's web dialog on layout social_dialog: a page under a top bar whose "back to game"
 * closes it and whose home button loads the first page again. A c2s:// link that the page opens
 * goes to the listener instead of the web view.
 */
public class SocialDialog extends Dialog {

	public interface SocialDialogListener {
		/** A c2s:// link from the page. */
		void onScheme(SocialDialog dialog, Uri uri);

		/** The dialog is gone, whichever way it was closed. */
		void onClose();
	}

	private final WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	public SocialDialog(Context context, final String url, final SocialDialogListener listener) {
		// The FEATURE_NO_TITLE request comes before setContentView because Android needs window
		// features requested before content is set.
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Resource.getLayoutId(context, "social_dialog"));

		// Views are found by resource name, so the layout must define these ids.
		final View spinner = findViewById(Resource.getViewId(context, "social_HiveSpinner"));
		webView = (WebView) findViewById(Resource.getViewId(context, "social_HiveWebview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				Uri uri = Uri.parse(link);
				if (!"c2s".equals(uri.getScheme()))
					return false;
				listener.onScheme(SocialDialog.this, uri);
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Newer Android versions call this request-based variant; it defers to the string
				// version, so both paths handle c2s links the same way.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public void onPageStarted(WebView view, String link, Bitmap favicon) {
				// Shown at each page start, including redirects and the home button's reload, and
				// hidden again when the page finishes.
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String link) {
				spinner.setVisibility(View.GONE);
			}
		});

		// One listener serves both the label and the arrow of the back bar.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		findViewById(Resource.getViewId(context, "social_BackToGame")).setOnClickListener(close);
		findViewById(Resource.getViewId(context, "social_BackToGameArrow")).setOnClickListener(close);
		// Home reloads the url the dialog was built with, not the current page.
		findViewById(Resource.getViewId(context, "social_HiveHome")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.loadUrl(url);
			}
		});
		// Every way out ends in onClose here: a back-bar tap, the back key, which cancels and so
		// dismisses, or any other dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onClose();
			}
		});
		// Loaded last, after the client is set, so the first page and its links already pass
		// through the overrides above.
		webView.loadUrl(url);
	}
}

/*
 * Shows promotion web pages as a stack of PromotionView children inside one full-screen,
 * non-cancelable dialog, and records which webviews were seen on a given day. show() calls
 * initialize() to build the layout and a requirement listener, then adds one view for each server
 * entry that is not skipped for today; the last child is the visible top view. Views are removed
 * by the back key or by listener callbacks, and when the stack empties the caller's
 * needDialogClosed runs. A static bShowing flag is set by a successful show() and cleared only by
 * the two dismiss methods; while it is set, no instance can show again.
 */
package com.galvivo.impl.promotion;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.util.Calendar;
import java.util.Locale;

public class PromotionDialog extends Dialog {
	public static interface PromotionDialogListener {
		void needDialogClosed(ResultAPI result);
		void onDialogShow();
	}
	
	/**
	 * member variables
	 */
	private Context context = null;
	private PromotionView.PromotionViewRequirementListener promotionViewRequirementListener;
	public FrameLayout mMainLayout;
	public int countWebView = 0;
	/**
	 * Static, so it is shared by every PromotionDialog; while it is true, show() only logs.
	 */
	private static boolean bShowing = false;
	
	/**
	 * constructor
	 * @param context
	 */
	public PromotionDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.context = context;
		this.setCancelable(false); 
	}
	
	@Override
	public void onBackPressed() {
		if (mMainLayout != null && mMainLayout.getChildCount() > 0) {
			// 눈에 보이는 제일 위의 view. == 마지막 view.
			View child = mMainLayout.getChildAt(mMainLayout.getChildCount() -1);
			if (child != null) {
				// This class adds only PromotionViews to mMainLayout, and this cast relies on
				// that.
				WebView webView = ((PromotionView)child).getWebView();
				if (webView != null) {
					// Both branches pop the top view; the web history is only logged, not
					// navigated.
					if (webView.canGoBack()) {
						Logger.d(Promotion.TAG, "webview can go back");
						// layout에 webview를 지움.
						mMainLayout.removeViewAt(mMainLayout.getChildCount() -1);
					} else {
						Logger.d(Promotion.TAG, "webview can not go back");
						mMainLayout.removeViewAt(mMainLayout.getChildCount() -1);
					}
				}
			}
			
			// After the last view is popped, shouldViewClosed(null) runs; null fails its
			// instanceof test, so nothing more is removed, and the empty-layout branch reports
			// needDialogClosed with a default ResultAPI.
			if (mMainLayout.getChildCount() == 0) {
				if (promotionViewRequirementListener != null) {
					promotionViewRequirementListener.shouldViewClosed(null);
				}
			}
		}
		
		// Because setCancelable(false) was called, this base handler does not cancel the dialog.
		super.onBackPressed();
	}
	
	/**
	 * listener & initialize
	 * @param context
	 * @param listener
	 */
	public void initialize(final Context context, final PromotionDialogListener listener) {
		// This single listener is shared by every PromotionView in this dialog, including views
		// opened from a landing URL, because needToShowNewFullScreen passes it on as this.
		this.promotionViewRequirementListener = new PromotionView.PromotionViewRequirementListener() {
			public void shouldViewClosed(View targetView) {
				if (targetView instanceof PromotionView) {
					mMainLayout.removeView(targetView);
				}

				if (mMainLayout.getChildCount() == 0) {
					listener.needDialogClosed(new ResultAPI());	
				} 
			}

			// Replaces the requesting view with a new view for url_landing; it is added last, so
			// it becomes the top.
			public void needToShowNewFullScreen(View fromView, String url_landing) {
				if (fromView instanceof PromotionView) {
					mMainLayout.removeView(fromView);
				}


				PromotionView promotionView = new PromotionView(Configuration.getContext(), url_landing, this);
				mMainLayout.addView(promotionView);
			}
		};

		// layout
		setContentView(Resource.getLayoutId(context, "promotion_dialog"));
		// The layout is rebuilt on every show(), since show() calls initialize() each time before
		// adding views.
		mMainLayout = ((FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(),"promotion_main")));

		Point p = null;
		p = Android.getDisplayResolution(Configuration.getContext());
		Logger.i(Promotion.TAG, "Android.getDisplayResolution ("+p.x+", "+p.y+")");
		p = Android.getNativeResolution(Configuration.getContext());
		Logger.i(Promotion.TAG, "Android.getNativeResolution ("+p.x+", "+p.y+")");
	}

	/**
	 * Marks a webview as seen today by storing today's key under "offauto" + type + pid, then
	 * writes the properties out. Calendar.MONTH is zero-based, so the first month gives "00"; day
	 * 5 gives "05".
	 */
	public static void memorizeOffAutoParams(String type_webview, int pid) {
		// The key is year, zero-based month and day, the last two padded to two digits. It must
		// match the format used in show() for the daily skip to work.
		String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) 
				+ String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH)) 
				+ String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

		if (Property.getInstance().isLoaded() == false) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		// "news" forces pid to 0 and falls through, so all news webviews share one key per day.
		// Other types store nothing, but the properties are still written.
		switch(type_webview) {
			case "news":
				pid = 0;
			case "spot":
			case "banner":
				Property.getInstance().setValue("offauto" + type_webview + pid, today );
				break;
			
		}
		
		// memorize
		Logger.i(Promotion.TAG, "memorizeOffAutoParams. type_webview : " + type_webview + ", pid : " + pid + ", today : " + today);
		Property.getInstance().writeProperties(Configuration.getContext());
	}
	
	/**
	 * Uses the same type and pid rules as memorizeOffAutoParams. Any other type returns "", which
	 * cannot equal a date key, so such webviews are never skipped.
	 */
	public static String getOffAutoParams(String type_webview, int pid) {
		String ret = "";
		
		if (Property.getInstance().isLoaded() == false) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		switch(type_webview) {
		case "news":
			pid = 0;
		case "spot":
		case "banner":
			ret = Property.getInstance().getValue("offauto" + type_webview + pid);
			break;
		}
		
		return ret;	
	}

	/**
	 * show
	 * @param responseInit
	 * @param listener
	 */
	public void show(PromotionNetwork.ResponseInit responseInit, PromotionDialogListener listener) {
		show(responseInit, false, listener);
	}
	
	/**
	 * bShowAlways shows views already seen today and passes "on" rather than "off" to each
	 * PromotionView.
	 */
	public void show(PromotionNetwork.ResponseInit responseInit, boolean bShowAlways, PromotionDialogListener listener) {
		String fApiName = Logger.getCallMethodName(2);		

		if (bShowing == false)
		{
			// Initialize
			this.initialize(context, listener);

			String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) 
					+ String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH)) 
					+ String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

			countWebView = responseInit.webview_infos.size();   // get webview count.
			PromotionNetwork.ResponseInit.WebviewInfo webViewInfo = null;

			for (int i = 0; i < countWebView; i += 1) {
				webViewInfo = responseInit.webview_infos.get(i);

				// One entry with an empty url or style aborts the whole show with code -8, even
				// when earlier entries already added views. bShowing stays false and the dialog is
				// not shown.
				if (webViewInfo.url.equals("") || webViewInfo.style.equals("")) {
					Logger.w(Promotion.TAG, "[Mercury::show] responseInit error : " + webViewInfo.toString());

					Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(-8, webViewInfo.toString()).toString());

					listener.needDialogClosed(new ResultAPI(-8, webViewInfo.toString()));
					return;
				}

				if (today.equals(getOffAutoParams(webViewInfo.type_webview, webViewInfo.pid))) {
					// pass.
					Logger.i(Promotion.TAG,"getOffAutoParams says you have already seen this webview.");
					if (!bShowAlways) {
						continue;
					}
				}

				// Views are added in list order, so the last list entry ends up on top.
				// ResponseInit stores entries reversed, which puts the server's first entry on
				// top.
				PromotionView promotionView = new PromotionView(Configuration.getContext() , webViewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
				mMainLayout.addView(promotionView);
			}

			// view가 없으면 auto-off에 걸렸거나 아무 것도 설정하지 않은 것임
			if (mMainLayout.getChildCount() == 0) {
				// This returns before bShowing is set, so a later show() can still run.
				listener.needDialogClosed(new ResultAPI());	
				return;
			}

			// Cleared only by dismissMercury or dismissOfferwall. Calling the inherited dismiss()
			// leaves it set.
			bShowing = true;

			super.show();

			listener.onDialogShow();
		} else {
			Logger.d(Promotion.TAG, "bShowing is on");
		}
	}
	
	public void dismissMercury() {
		bShowing = false;
		super.dismiss();
	}

	public void dismissOfferwall() {
		bShowing = false;
		super.dismiss();
	}

}

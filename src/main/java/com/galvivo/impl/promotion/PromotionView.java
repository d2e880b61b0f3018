/*
 * Shows a promotion web page inside this FrameLayout, either fullscreen or as a banner scaled to
 * the display and framed by outline images with checkbox and close buttons. Each constructor first
 * calls initialize to record orientation and size the banner, then inflates a layout, then
 * createWebView finds the WebView in that layout and loads or posts to the URL, and finally the
 * close controls are wired. Closing and opening new fullscreen pages go back to the caller through
 * PromotionViewRequirementListener. The view handed to the listener is found by walking a fixed
 * number of getParent steps, so the layout nesting and these counts must stay in step.
 */
package com.galvivo.impl.promotion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.userengagement.UserEngagement;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionView extends FrameLayout {

	Context mContext = null;
	/**
	 * Set in initialize to true when display width is at least its height, so a square display
	 * counts as landscape; it picks the banner layout and the outline asset names.
	 */
	private boolean isLandscape = false;

	/**
	 * Each value's string is compared with equals against webviewInfo.style to choose the layout.
	 */
	public enum FillType {
		FULLSCREEN("fullscreen"), BANNER("banner");

		String mValue = null;

		FillType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	} /* end of enum */

	/**
	 * shouldViewClosed gets the view the caller should dismiss; needToShowNewFullScreen gets a
	 * view plus a URL taken from a link's query.
	 */
	public interface PromotionViewRequirementListener {
		public void shouldViewClosed(View parentView);

		public void needToShowNewFullScreen(View parentView, String url);
	}

	/**
	 * Its sizes stay zero until initialize runs, which both constructors do before any layout is
	 * inflated.
	 */
	private CustomSizeView customSizeView = new CustomSizeView();

	/**
	 * Builds a JSON body from webviewInfo and posts it to webviewInfo.url; showAlways is
	 * dereferenced with equals, so it must be non-null. A style that is neither fullscreen nor
	 * banner inflates nothing and leaves webView null.
	 */
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String showAlways,
		PromotionViewRequirementListener listener) {

		super(context);
		// Must precede inflate, because isLandscape decides which banner layout is used.
		initialize(context);

		JSONObject paramPromotion = new JSONObject();
		try {
			paramPromotion.put("content_key", webviewInfo.content_key);
			paramPromotion.put("pid", webviewInfo.pid);
			paramPromotion.put("type_webview", webviewInfo.type_webview);
			// Only "on" or "off" pass through; any other value, such as "yes", is sent as "off".
			paramPromotion.put("forced", showAlways.equals("on") || showAlways.equals("off") ? showAlways : "off");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (webviewInfo.style.equals(FillType.FULLSCREEN.getValue())) {
			inflate(context, Resource.getLayoutId(context, "promotion_view_full"), this);
			JSONObject param = PromotionNetwork.getInstance().generateRequestObject(paramPromotion);
			String requestJson = param.toString();

			createWebView(FillType.FULLSCREEN, webviewInfo.url, requestJson, listener);
			// The close button is looked up in the layout inflated above, so inflate must come
			// before both calls.
			createFullSizeViewCloseButton(webviewInfo.type_webview, listener);

		} else if (webviewInfo.style.equals(FillType.BANNER.getValue())) {
			if (isLandscape) {
				inflate(context, Resource.getLayoutId(context, "promotion_view_custom_landscape"), this);
			} else {
				inflate(context, Resource.getLayoutId(context, "promotion_view_custom_portrait"), this);
			}
			JSONObject param = PromotionNetwork.getInstance().generateRequestObject(paramPromotion);
			String requestJson = param.toString();

			createWebView(FillType.BANNER, webviewInfo.url, requestJson, listener);
			createCustomSizeViewOutline(webviewInfo, listener);
		}
	}

	/**
	 * Loads url with a plain GET, since no post data is passed, and wires the close button with a
	 * null webview type.
	 */
	public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
		super(context);
		initialize(context);

		inflate(context, Resource.getLayoutId(context, "promotion_view_full"), this);

		createWebView(FillType.FULLSCREEN, url, listener);
		createFullSizeViewCloseButton(null, listener);
	}

	private WebView webView = null;

	public WebView getWebView() {
		return webView == null ? null : webView;
	}

	/**
	 * Stores the context for later startActivity and text calls, and fixes orientation and banner
	 * scale once for the life of the view.
	 */
	private void initialize(Context context) {
		mContext = context;

		Point displayRes = Android.getDisplayResolution(context);
		isLandscape = displayRes.x >= displayRes.y;

		customSizeView.initialize(isLandscape);
	}

	/**
	 * Loads the close image from assets, treats 4/7 of its pixel size as dp and scales it to
	 * pixels. Example: a 70 px wide image gives 70*4/7 = 40 dp, which at density 2.0 becomes 80
	 * px; integer division truncates, so 50 px gives 28 dp.
	 */
	private void createFullSizeViewCloseButton(final String type_webview, final PromotionViewRequirementListener listener) {

		ImageView imageView = (ImageView) findViewById(Resource.getViewId(
			Configuration.getContext(), "closeButton"));

		try (InputStream closeButton = Configuration.getContext().getResources().getAssets().open("btn_native_X.png")) {
			Bitmap bmCloseButton = BitmapFactory.decodeStream(closeButton);

			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmCloseButton.getWidth() * 4 / 7),
				Configuration.getContext().getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmCloseButton.getHeight() * 4 / 7),
				Configuration.getContext().getResources().getDisplayMetrics());

			if (Promotion.PromotionWebviewType.get(type_webview) == Promotion.PromotionWebviewType.OFFERWALL) {
				int pl, pb;
				pl = pb = 0;

				// setPadding takes left, top, right, bottom, so only top (width/8) and right
				// (height/8) are padded; an 80 px wide button gets 10 px on top.
				imageView.setPadding(pl, width / 8, height / 8, pb);

			}

			bmCloseButton = Bitmap.createScaledBitmap(bmCloseButton, width, height, true);
			imageView.setImageBitmap(bmCloseButton);

			// Returns true for every event so the button keeps receiving the gesture after
			// ACTION_DOWN; only ACTION_UP acts.
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.i(Promotion.TAG, "FullSizeViewCloseButton::onTouch:: " + event.toString() + " called.");

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						// Three parent steps up from the button in the fullscreen layout reach the
						// view passed to the listener.
						View parentView = (View) v.getParent().getParent().getParent();

						listener.shouldViewClosed(parentView);

						v.performClick();
					}
						break;

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
					default:
						// nothing..
						break;
					}

					return true;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resizes the banner root to the scaled design size, loads four orientation-specific outline
	 * images, scales each by customSizeView.ratio and wires the checkbox and close boxes.
	 */
	private void createCustomSizeViewOutline(final PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, final PromotionViewRequirementListener listener) {

		/*
		 * view true size adjustment
		 */
		RelativeLayout layoutRoot = (RelativeLayout) findViewById(Resource.getViewId(
			Configuration.getContext(), "promotion_view_custom_root"));

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutRoot.getLayoutParams();
		// rootWidth and rootHeight come from CustomSizeView.initialize, already run by initialize.
		layoutParams.width = customSizeView.rootWidth;
		layoutParams.height = customSizeView.rootHeight;
		layoutRoot.setLayoutParams(layoutParams);

		/*
		 * views for making outline
		 */
		ImageView ivOutlineUpper = (ImageView) findViewById(Resource.getViewId(
			Configuration.getContext(), "outline_upper"));
		final ImageView ivOutlineLowerLeft = (ImageView) findViewById(Resource.getViewId(
			Configuration.getContext(), "outline_lowerleft"));
		final ImageView ivOutlineLowerLeft_ = (ImageView) findViewById(Resource.getViewId(
			Configuration.getContext(), "outline_lowerleft_"));
		ImageView ivOutlineLowerRight = (ImageView) findViewById(Resource.getViewId(
			Configuration.getContext(), "outline_lowerright"));

		/*
		 * Once at a day Button with TextView
		 */
		TextView tvOutlineText = (TextView) findViewById(Resource.getViewId(
			Configuration.getContext(), "tv_once_at_a_day"));

		tvOutlineText.setText(PromotionWords.getTextForCustomSizeView(mContext));

		/*
		 * asset image load and size adjustment
		 */
		try (InputStream outlineUpper = Configuration.getContext().getResources().getAssets()
					.open(isLandscape ? "0_wide_outline.png" : "0_length_outline.png");
				InputStream outlineLowerLeft = Configuration.getContext().getResources().getAssets()
					.open(isLandscape ? "1_wide_box_check_d.png" : "1_length_box_check_d.png");
				InputStream outlineLowerLeftChkd = Configuration.getContext().getResources().getAssets()
					.open(isLandscape ? "1_wide_box_check_s.png" : "1_length_box_check_s.png");
				InputStream outlineLowerRight = Configuration.getContext().getResources().getAssets()
					.open(isLandscape ? "2_wide_box_close.png" : "2_length_box_close.png")) {
			Bitmap bmOutlineUpper = BitmapFactory.decodeStream(outlineUpper);

			Bitmap bmOutlineLowerLeft = BitmapFactory.decodeStream(outlineLowerLeft);

			Bitmap bmOutlineLowerLeftChkd = BitmapFactory.decodeStream(outlineLowerLeftChkd);

			Bitmap bmOutlineLowerRight = BitmapFactory.decodeStream(outlineLowerRight);

			// Casts truncate; with ratio 1.5 a 101 px wide image becomes 151 px.
			bmOutlineUpper = Bitmap.createScaledBitmap(bmOutlineUpper,
				(int) (bmOutlineUpper.getWidth() * customSizeView.ratio),
				(int) (bmOutlineUpper.getHeight() * customSizeView.ratio), true);

			bmOutlineLowerLeftChkd = Bitmap.createScaledBitmap(bmOutlineLowerLeftChkd,
				(int) (bmOutlineLowerLeftChkd.getWidth() * customSizeView.ratio),
				(int) (bmOutlineLowerLeftChkd.getHeight() * customSizeView.ratio),
				true);

			bmOutlineLowerLeft = Bitmap.createScaledBitmap(bmOutlineLowerLeft,
				(int) (bmOutlineLowerLeft.getWidth() * customSizeView.ratio),
				(int) (bmOutlineLowerLeft.getHeight() * customSizeView.ratio),
				true);

			bmOutlineLowerRight = Bitmap.createScaledBitmap(bmOutlineLowerRight,
				(int) (bmOutlineLowerRight.getWidth() * customSizeView.ratio), 
				(int) (bmOutlineLowerRight.getHeight() * customSizeView.ratio),
				true);

			ivOutlineUpper.setImageBitmap(bmOutlineUpper);
			ivOutlineLowerLeft.setImageBitmap(bmOutlineLowerLeft);
			ivOutlineLowerLeft_.setImageBitmap(bmOutlineLowerLeftChkd);
			ivOutlineLowerRight.setImageBitmap(bmOutlineLowerRight);

			// The checked image starts hidden; whether it is shown is the checkbox state read on
			// release.
			ivOutlineLowerLeft_.setVisibility(View.INVISIBLE);

			/*
			 * touch event
			 */
			OnTouchListener ivOutlineLowerLeftListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.i(Promotion.TAG, "CustomSizeViewOutline::onTouch:: " + event.toString() + " called.");

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						if (v instanceof ImageView) {
							if (ivOutlineLowerLeft_.isShown()) {
								Logger.i(Promotion.TAG, "::will call PromotionDialog.memorizeOffAutoParams( "
									+ webviewInfo.type_webview + ", " + webviewInfo.pid + " )");
								PromotionDialog.memorizeOffAutoParams(webviewInfo.type_webview, webviewInfo.pid);
							}

							// Four parent steps here, one more than the fullscreen button,
							// matching the deeper banner layout.
							View parentView = (View) v.getParent().getParent().getParent().getParent();
							listener.shouldViewClosed(parentView);

						}

						/*
						 * voice click event for accessibility
						 */
						v.performClick();
					}
						break;

					case MotionEvent.ACTION_DOWN: {
						if (v instanceof ImageView) {
							if (ivOutlineLowerLeft_.isShown()) {
								ivOutlineLowerLeft_.setVisibility(View.INVISIBLE);
							} else {
								ivOutlineLowerLeft_.setVisibility(View.VISIBLE);
							}
						}
					}
						break;

					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					default:
						// nothing..
						break;
					}

					return true;
				}
			};

			ivOutlineLowerLeft.setOnTouchListener(ivOutlineLowerLeftListener);
			ivOutlineLowerLeft_.setOnTouchListener(ivOutlineLowerLeftListener);

			// Closes the banner on release without recording any off-auto choice.
			ivOutlineLowerRight.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						View parentView = (View) v.getParent().getParent().getParent().getParent();

						listener.shouldViewClosed(parentView);

						v.performClick();
					}
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					default:
						// nothing..
						break;
					}

					return true;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the WebView inflated for the fill type, installs a client that intercepts custom
	 * links, enables JavaScript and loads the page, by POST when postData is given.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void createWebView(final FillType fillType, String url, String postData,
		final PromotionViewRequirementListener listener) {
		if (fillType == FillType.FULLSCREEN) {
			webView = (WebView) findViewById(Resource.getViewId(Configuration.getContext(),
				"webViewFull"));
		} else if (fillType == FillType.BANNER) {
			webView = (WebView) findViewById(Resource.getViewId(Configuration.getContext(),
				"webViewCustom"));
		} else {

			// Reached only for a null fillType; webView keeps its previous value and nothing
			// loads.
			return;
		}

		webView.setWebViewClient(new WebViewClient() {

			// Returning true stops the WebView from loading the URL itself; returning false lets
			// it navigate normally.
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);

				boolean isProcessed = false;

				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String path = uri.getPath();
				String query = uri.getQuery();

				// Links with the interwork scheme close this view when their target is the
				// promotion, and are always handed to UserEngagement.
				if (scheme.equals("interwork")) {
					UserEngagement.InterworkApi interworkApi = UserEngagement.InterworkApi.getInterworkApi(path);

					if (interworkApi != null) {
						switch (interworkApi.getInterworkTarget()) {
						case PROMOTION:

							listener.shouldViewClosed(PromotionView.this);

							break;

						default:
							// nothing..
							break;
						}
					}

					// The handler runs on the calling thread's looper, so processURI runs 500 ms
					// later, after shouldViewClosed has already been delivered.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UserEngagement.getInstance().processURI(url);
						}
					}, 500);

					isProcessed = true;
				} else {
					// A null host becomes an empty string, reaching default so the WebView loads
					// the URL.
					switch (host == null ? "" : host) {
					case "close":

						listener.shouldViewClosed(PromotionView.this);

						isProcessed = true;

						break;

					case "offauto":
						// The query holds type and pid separated by a bar; "offerwall|12" stores
						// ("offerwall", 12) and closes. A non-numeric pid is caught, isProcessed
						// stays false and the page loads the URL.
						String[] array = query.split("\\|");
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is " + array[0] + " & " + array[1]);
						isProcessed = false;
						try {
							int pid = Integer.valueOf(array[1]);
							PromotionDialog.memorizeOffAutoParams(array[0], pid);

							listener.shouldViewClosed(PromotionView.this);
							isProcessed = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case "gobrowser":

						// The query holds a flag and a URL; "1|" followed by a URL opens it in an
						// external viewer and closes this view, while "0" keeps it open. With
						// fewer than two parts nothing opens, yet the link is still consumed.
						array = query.split("\\|");

						if (array.length >= 2) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(array[1]));
							mContext.startActivity(intent);

							if (array[0].equals("1")) {
								listener.shouldViewClosed(PromotionView.this);
							}
						}

						isProcessed = true;

						break;
					/*
					 * parameter format : URL
					 */
					case "fullscreen":

						// The whole query is the new URL. Two parent steps reach the fullscreen
						// root; the banner layout needs seven, so both counts depend on the
						// inflated XML.
						if (fillType == FillType.FULLSCREEN) {
							/*
							 * package [promotion_view_full.xml] View > @
							 */
							View cur = (View) view.getParent().getParent();
							listener.needToShowNewFullScreen(cur, query);

						} else if (fillType == FillType.BANNER) {
							/*
							 * package [promotion_view_custom_landscape/portrait.xml]
							 * (View > View > @) x2
							 */
							View cur = (View) view.getParent().getParent().getParent().getParent()
								.getParent().getParent().getParent();
							listener.needToShowNewFullScreen(cur, query);
						}

						isProcessed = true;

						break;
					// Closes this view first, then asks for the offerwall with a listener that
					// ignores all callbacks.
					case "showOfferwall":

						listener.shouldViewClosed(PromotionView.this);

						/*
						 * show the offerwall after closing this view
						 */
						PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
							@Override
							public void onPromotionViewOpen(ResultAPI rst) {
								// nothing..
							}

							@Override
							public void onPromotionViewClose(ResultAPI rst) {
								// nothing..
							}

							@Override
							public void onPromotionNeedToExit(ResultAPI rst) {
								// nothing..
							}
						});

						isProcessed = true;

						break;

					default:
						// nothing..
						break;
					}
				}

				return isProcessed;
			}

			// Used from API 24, where WebView calls this overload; it reuses the string logic.
			@TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			public void onPageFinished(WebView view, String url) {
				Logger.i(Promotion.TAG, "onPageFinished : loaded url is " + url);

				super.onPageFinished(view, url);
			}

		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Without post data the page is fetched by GET; otherwise the JSON string is posted as
		// bytes in the platform default charset.
		if (postData == null) {
			webView.loadUrl(url);
		} else {
			webView.postUrl(url, postData.getBytes());
		}
	}

	private void createWebView(FillType fillType, String url, final PromotionViewRequirementListener listener) {
		createWebView(fillType, url, null, listener);
	}

	/**
	 * Fits a fixed design size for the current orientation into the display. The ratio is the
	 * smaller of display-to-design width and height, so the whole design fits. Example: portrait
	 * 1080x1920 gives 1080/492 ≈ 2.195 and 1920/890 ≈ 2.157; ratio 2.157 yields rootWidth 1061 and
	 * rootHeight about 1920.
	 */
	public class CustomSizeView {
		private final int rootWidthOriginal_Portrait = 492;
		private final int rootHeightOriginal_Portrait = 890;

		private final int rootWidthOriginal_Landscape = 842;
		private final int rootHeightOriginal_Landscape = 550;

		/**
		 * Read by createCustomSizeViewOutline for the root layout size and image scaling.
		 */
		public int rootWidth = 0;
		public int rootHeight = 0;
		public float ratio = 0.0f;

		public void initialize(boolean isLandscape) {

			Point displaySize = Android.getDisplayResolution(Configuration.getContext());

			float ratioWidth = (float) displaySize.x / (isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait);
			float ratioHeight = (float) displaySize.y / (isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait);

			if (ratioWidth > ratioHeight) {
				ratio = ratioHeight;
			} else {
				ratio = ratioWidth;
			}

			rootWidth = (int) ((isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait) * ratio);
			rootHeight = (int) ((isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait) * ratio);
		}
	}

}

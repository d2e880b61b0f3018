package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Lifecycle order matters here. onCreate must build mainLayout and load the bitmaps before onStart
 * reads board_top_m_Bitmap's height. Every animated close goes through userAgreeAnimation, which
 * exists only after the first onStart of the consent flow. onDestroy recycles the loaded bitmaps,
 * so none may be drawn after the Activity is destroyed.
 */
@SuppressWarnings("deprecation")
public class UserAgreeDialog extends Activity {
	/**
	 * null selects the agreement flow; AuthImpl.CHECK_PERMISSION selects the permission
	 * flow. onStart, onKeyDown, onDestroy and onConfigurationChanged all branch on it.
	 */
	private String actionState = null;
	/**
	 * Root frame returned by createUI and set as the content view; onStart also passes it to
	 * UserAgreeAnimation. It stays null in the permission flow.
	 */
	private ViewGroup mainLayout;
	/**
	 * Gray area between the top and bottom boards that holds the WebView; createUI places it with
	 * BELOW/ABOVE rules against the boards' ids.
	 */
	private ViewGroup bodyLayout;
	
    // WebView
    private int agreement_version = -1;
    /**
     * Consent page address from the "url" extra. When both this and agreement_ex_url are empty,
     * createWebView tries the local asset instead.
     */
    private String url = null;
    /**
     * Second page from the "agreement_ex_url" extra. It is loaded after the first consent is
     * accepted, or first of all when url is empty.
     */
    private String agreement_ex_url = null;
    
    //ScreenSize
    private int displayWidth;
    /**
     * Pixel size of the default display. Only onCreate writes these values, and UserAgreeAnimation
     * receives them in onStart.
     */
    private int displayHeight;
    
    //size DP
    private float DP;
    /**
     * Per-axis factors: physical dpi divided by 160, then shrunk by a diagonal-size bucket.
     * xDP(int), yDP(int) and loadBitmap scale every size and bitmap by them.
     */
    private float xDP;
    private float yDP;
    /**
     * Text scale that starts from density. It is capped at 1.5, or forced to 1.7 when both sides
     * are under 500 px, then multiplied by a diagonal bucket in onCreate.
     */
    private float fontDP;

    /**
     * One params object shared by both scroll views and the WebView, so each of them fills its
     * parent.
     */
    private final LinearLayout.LayoutParams FILL_PARAMS = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    
    /**
     * Body and WebView background colors; onCreate assigns the same values again before createUI
     * reads them.
     */
    private int bodyBackgroundColor = Color.rgb(232, 232, 232);
    private int innerTextboxBackgroundColor = Color.rgb(216, 216, 216);
    
    /**
     * Bitmaps decoded from assets and scaled by loadBitmaps. Each is loaded only while it is null,
     * and onDestroy recycles and nulls it.
     */
    private Bitmap logoBitmap = null;
    private Bitmap closeBitmap = null;
    private Bitmap board_top_l_Bitmap = null;
    private Bitmap board_top_m_Bitmap = null;
    private Bitmap board_top_r_Bitmap = null;

    private Bitmap board_top_logo_Bitmap = null;

    private Bitmap board_down_l_Bitmap = null;
    private Bitmap board_down_m_Bitmap = null;
    private Bitmap board_down_r_Bitmap = null;
    private Bitmap board_down_logo_Bitmap = null;

    private Bitmap board_textbox_center_top_Bitmap = null;
    private Bitmap board_textbox_center_down_Bitmap = null;
    private Bitmap board_textbox_side_left_Bitmap = null;
    private Bitmap board_textbox_side_right_Bitmap = null;
    private Bitmap board_textbox_edge_1_Bitmap = null;
    private Bitmap board_textbox_edge_2_Bitmap = null;
    private Bitmap board_textbox_edge_3_Bitmap = null;
    private Bitmap board_textbox_edge_4_Bitmap = null;

    private Bitmap btn_default_l_Bitmap = null;
    private Bitmap btn_default_m_1_Bitmap = null;
    private Bitmap btn_default_r_Bitmap = null;
    private Bitmap btn_select_l_Bitmap = null;
    private Bitmap btn_select_m_1_Bitmap = null;
    private Bitmap btn_select_r_Bitmap = null;
    private Bitmap check_btn_Bitmap = null;
    
    /**
     * Stays true until a path decides the host app should keep running. onDestroy calls
     * System.exit(0) while it is true, and onKeyDown maps it to closeAgreementUI's argument: -1
     * when true, 0 when false.
     */
    boolean destroyParentActivity = true;
    
    private ScrollView verticalScrollView = null;
    private HorizontalScrollView horizontalScrollView = null;

    /**
     * Built lazily on the first onStart of the consent flow, so it is still null while onCreate
     * runs createWebView.
     */
    private UserAgreeAnimation userAgreeAnimation = null;

    /**
     * Posts WebView loads, progress dialogs and timeouts to the main thread. It is created only in
     * the consent flow and nulled in onDestroy, so every post checks it for null first.
     */
    private Handler mHandler = null;
    /**
     * Clears backKeyFlag when message 0 arrives 2000 ms after a first back press.
     */
    private Handler mBackKeyHandler = null;
    /**
     * True during the 2 s window after a first back press; a second press inside that window
     * closes the screen.
     */
    private boolean backKeyFlag = false;

    /**
     * Starts true, and only onPageFinished clears it; no code here sets it back to true. The
     * delayed progress dialog and the 10 s fallback act only while it, or webViewErrorFlag, is
     * still set. So after the first finished page, the timeout path does nothing.
     */
    private boolean webViewTimeoutFlag = true;
    /**
     * Set by main-frame load errors and cleared by onPageFinished. It makes LocalDataRunnable run
     * its fallback even when the timeout flag was already cleared.
     */
    private boolean webViewErrorFlag = false;

    /**
     * Retry prompt created by the retry timeout inside getRetryAgreementVersionDialog.
     * onPageFinished dismisses and clears it when a page loads while it is showing.
     */
    private AlertDialog webViewRetryDialog = null;
    
    
    /**
     * English defaults. setAgreementText replaces all six from string resources, but only in the
     * consent flow, so the permission flow's back-key toast uses the default backKeyText.
     */
    private String errorTitleText = "Privacy Policy";
    private String errorMsgText = "Network connection is unstable.Please try again after checking your network status.";
    private String retryText = "Retry";
    private String quitText = "Quit";
    private String backKeyText = "Back press again to exit.";
    private String loadingText = "Loading...";


    /**
     * Permission screen, built by requestPermission only when some permission is denied. It is
     * null otherwise, which is why the back-key, rotation and onDestroy paths check it.
     */
    private CheckPermissionLayout checkPermissionUILayout = null;

    /**
     * Chooses the flow from the intent action. The consent flow must set the text, the handler and
     * the scale factors before createUI, because createUI loads bitmaps with xDP/yDP and posts the
     * page load through mHandler. Example: a 1080×1920 display at 480 dpi on both axes measures
     * 2.25 by 4.0 inches, a 4.59-inch diagonal. That gives xDP = yDP = 3.0 × 0.60 = 1.8, and a
     * density of 3.0 is capped to 1.5, then × 1.20 gives fontDP 1.8.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Property must be loaded before createWebView and the WebView callbacks read or write its
        // values.
        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(this);
        }

        // Created in both flows, because onKeyDown uses the two-press window in both.
        this.mBackKeyHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    backKeyFlag = false;
                }
                super.handleMessage(msg);
            };  
        };

        // Any other action, including a null one, takes the consent flow.
        if(TextUtils.equals(getIntent().getAction(), AuthImpl.CHECK_PERMISSION)){
            this.actionState = getIntent().getAction();
            Logger.v(Auth.TAG, "[AuthUIActivity] AuthUIActivity onCreate - Action: " + actionState);

            requestPermission();
        }
        else {
            // Reads the localized strings before any dialog, toast or progress text can be shown.
            this.setAgreementText(this);

            this.actionState = null;

            // The no-argument Handler binds to the looper of the thread running onCreate, so
            // runnables posted from the WebView callbacks run on the UI thread.
            this.mHandler = new Handler();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.displayWidth = displayMetrics.widthPixels;
            this.displayHeight = displayMetrics.heightPixels;

            // Only fontDP starts from the system density; xDP and yDP are computed from the
            // measured physical dpi instead.
            this.DP = displayMetrics.density;
            float x_dpi = displayMetrics.xdpi;
            float y_dpi = displayMetrics.ydpi;

            // For example, 480 dpi gives a factor of 3.0 before the size bucket is applied.
            this.xDP = x_dpi / 160f;
            this.yDP = y_dpi / 160f;

            // Each side in inches is pixels divided by dpi; the diagonal below follows from
            // Pythagoras.
            float widthInches = this.displayWidth / x_dpi;
            float heightInches = this.displayHeight / y_dpi; 
            double inches = Math.sqrt(widthInches*widthInches + heightInches*heightInches);


            // DP scale
            this.fontDP = DP;
            // Small displays, with both sides under 500 px, force fontDP to 1.7, which is above
            // the 1.5 cap applied otherwise.
            if(this.displayHeight < 500 && this.displayWidth < 500) {
                this.fontDP = 1.7f;
            }
            else if(this.fontDP > 1.5f) {
                this.fontDP = 1.5f;
            }

            // Larger diagonals keep more of the dpi factor: 0.85 above 10 inches, stepping down to
            // 0.50 at 4 inches or less. fontDP is raised on the smaller buckets, up to ×1.35. Each
            // bound is exclusive, so a diagonal of exactly 5.0 inches falls into the 4.75 bucket
            // and uses 0.65.
            if(inches > 10.0) {
                this.xDP = this.xDP * 0.85f;
                this.yDP = this.yDP * 0.85f;
                this.fontDP = this.fontDP * 0.85f;
            }
            else if(inches > 7.0) {
                this.xDP = this.xDP * 0.80f;
                this.yDP = this.yDP * 0.80f;
                this.fontDP = this.fontDP * 0.90f;
            }
            else if(inches > 6.0) {
                this.xDP = this.xDP * 0.75f;
                this.yDP = this.yDP * 0.75f;
                this.fontDP = this.fontDP * 0.95f;
            }
            else if(inches > 5.0) {
                this.xDP = this.xDP * 0.70f;
                this.yDP = this.yDP * 0.70f;
                this.fontDP = this.fontDP * 1.0f;
            }
            else if(inches > 4.75) {
                this.xDP = this.xDP * 0.65f;
                this.yDP = this.yDP * 0.65f;
                this.fontDP = this.fontDP * 1.15f;
            }
            else if(inches > 4.5) {
                this.xDP = this.xDP * 0.60f;
                this.yDP = this.yDP * 0.60f;
                this.fontDP = this.fontDP * 1.20f;
            }
            else if(inches > 4.0) {
                this.xDP = this.xDP * 0.55f;
                this.yDP = this.yDP * 0.55f;
                this.fontDP = this.fontDP * 1.30f;
            }
            else {
                this.xDP = this.xDP * 0.50f;
                this.yDP = this.yDP * 0.50f;
                this.fontDP = this.fontDP * 1.35f;
            }

            // Defaults to -1 when the extra is absent. LocalDataRunnable compares it with the
            // local asset version, and shouldOverrideUrlLoading stores it on consent.
            this.agreement_version = getIntent().getIntExtra("agreement_version", -1);
            this.url = getIntent().getStringExtra("url");
            this.agreement_ex_url = getIntent().getStringExtra("agreement_ex_url");

            this.bodyBackgroundColor = Color.rgb(232, 232, 232);
            this.innerTextboxBackgroundColor = Color.rgb(216, 216, 216);

            // createUI loads the bitmaps first, then builds views whose sizes come from them.
            this.mainLayout = this.createUI();

            setContentView(this.mainLayout);
        }
    }

    /**
     * Runs on every start, so openAgreementUI replays each time the Activity returns to the
     * foreground, while the animation object is created only once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // actionState null means the agreement flow; only that flow built the layout and bitmaps
        // used here.
        if(this.actionState == null) {
            // Reads the top-middle board bitmap's height, so loadBitmaps must already have
            // produced that bitmap in onCreate.
            if(this.userAgreeAnimation == null) {
                this.userAgreeAnimation = new UserAgreeAnimation(this ,this.mainLayout, this.xDP, this.yDP, this.displayWidth, this.displayHeight, this.board_top_m_Bitmap.getHeight());                
            }

            this.userAgreeAnimation.openAgreementUI();
        }
    }

    /**
     * Back needs two presses within 2000 ms, and the first press only shows a toast. The handled
     * paths return without calling super.onKeyDown, so the default back handling is not invoked
     * for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!this.backKeyFlag) {
                Toast.makeText(this, this.backKeyText, Toast.LENGTH_SHORT).show();
                this.backKeyFlag = true;

                if(this.mBackKeyHandler != null) {
                    // Message 0 after 2000 ms resets backKeyFlag, which ends the window for the
                    // second press.
                    this.mBackKeyHandler.sendEmptyMessageDelayed(0, 2000);
                }

                return false;
            }
            else {
                // In the consent flow, closing goes through the animation when it exists: -1 while
                // destroyParentActivity is true, 0 otherwise. Without the animation, the Activity
                // simply finishes.
                if(this.actionState == null) {
                    if(this.userAgreeAnimation != null) {
                        this.userAgreeAnimation.closeAgreementUI(((this.destroyParentActivity == true) ? -1 : 0));
                    }
                    else {
                        this.finish();
                    }

                    return false;
                }
                else if(TextUtils.equals(this.actionState, AuthImpl.CHECK_PERMISSION)){
                    // Lets the permission screen react before finishing. destroyParentActivity is
                    // left as it is, so onDestroy still decides whether the process exits.
                    if(this.checkPermissionUILayout != null) {
                        this.checkPermissionUILayout.onBackKeyDown();
                    }

                    this.finish();

                    return false;
                }
            }
        }
        
        // Other keys, and back while actionState is any other value, reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scales a layout size by the horizontal factor and truncates: 10 at xDP 1.8 gives 18, and 3
     * at 1.8 gives 5.
     */
    private int xDP(int num) {
        return (int)(num * xDP);
    }

    /**
     * Same truncating scale on the vertical factor.
     */
    private int yDP(int num) {
        return (int)(num * yDP);
    }

    /**
     * Builds the frame. The body is added first, then the top and bottom boards, so the boards
     * draw over the body edges that its negative margins make overlap.
     */
    private ViewGroup createUI() {

        // load bitmaps
        this.loadBitmaps();

        /* mainLayout 시작 */
        final RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainLayout_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainLayout_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(mainLayout_params);
        // Scaled padding of 10 units on every side keeps the frame off the screen edges.
        mainLayout.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));


        /* 스크롤뷰 생성 시작 */
        this.verticalScrollView = new ScrollView(UserAgreeDialog.this);
        this.verticalScrollView.setLayoutParams(FILL_PARAMS);
        this.verticalScrollView.setSmoothScrollingEnabled(true);
        this.horizontalScrollView = new HorizontalScrollView(UserAgreeDialog.this);
        this.horizontalScrollView.setLayoutParams(FILL_PARAMS);
        this.horizontalScrollView.setSmoothScrollingEnabled(true);
        /* 스크롤뷰 생성 종료 */


        /* 보드 생성 시작 */
        final ViewGroup boardTop = this.createBoardTop();
        final ViewGroup boardDown = this.createBoardDown();
        /* 보드 생성 종료 */


        /* body layout 시작 */
        this.bodyLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams bodyLayout_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Negative top and bottom margins of yDP(5) let the body run under the boards' edges.
        bodyLayout_params.setMargins(xDP(10), -yDP(5), xDP(10), -yDP(5));
        bodyLayout_params.addRule(RelativeLayout.BELOW, boardTop.getId());
        bodyLayout_params.addRule(RelativeLayout.ABOVE, boardDown.getId());
        this.bodyLayout.setId(1200);
        this.bodyLayout.setLayoutParams(bodyLayout_params);

        this.bodyLayout.setBackgroundColor(this.bodyBackgroundColor);

        // bodyLayout Add Objects
        this.bodyLayout.addView(this.createWebView());
        /* body layout 종료 */


        /* mainLayout Add Objects */
        mainLayout.addView(this.bodyLayout);
        // Added after bodyLayout, so in drawing order the boards paint over the overlapping body
        // edge.
        mainLayout.addView(boardTop);
        mainLayout.addView(boardDown);


        return mainLayout;

        /* mainLayout 종료 */
    }

    /* TopBarView (ImageView * 3) */
    private ViewGroup createBoardTop() {

        // Board Top Wrapper
        final RelativeLayout topWrapper = new RelativeLayout(this);
        // Wrapper pinned to the top; id 1000 is what the body's BELOW rule targets. Inside it,
        // fixed left and right corner images hold a middle strip stretched between them, with the
        // logo centered on top.
        RelativeLayout.LayoutParams topWrapper_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topWrapper_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topWrapper.setLayoutParams(topWrapper_params);
        topWrapper.setId(1000);

        // Board Top Left
        RelativeLayout.LayoutParams iLeft_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iLeft_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        final ImageView iLeft = new ImageView(this);
        iLeft.setLayoutParams(iLeft_params);
        iLeft.setImageBitmap(this.board_top_l_Bitmap);
        // Ids 1001 and 1002 let the middle strip be placed RIGHT_OF and LEFT_OF the corners.
        iLeft.setId(1001);

        topWrapper.addView(iLeft);

        // Board Top Right
        RelativeLayout.LayoutParams iRight_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iRight_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageView iRight = new ImageView(this);
        iRight.setLayoutParams(iRight_params);
        iRight.setImageBitmap(this.board_top_r_Bitmap);
        iRight.setId(1002);

        topWrapper.addView(iRight);


        // Board Top Center
        RelativeLayout.LayoutParams iMiddle_Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The strip spans the gap between the corners, and FIT_XY stretches its bitmap to whatever
        // width that gap has.
        iMiddle_Params.addRule(RelativeLayout.RIGHT_OF, iLeft.getId());
        iMiddle_Params.addRule(RelativeLayout.LEFT_OF, iRight.getId());
        ImageView iMiddle = new ImageView(this);
        iMiddle.setLayoutParams(iMiddle_Params);
        iMiddle.setImageBitmap(this.board_top_m_Bitmap);
        iMiddle.setScaleType(ImageView.ScaleType.FIT_XY);

        topWrapper.addView(iMiddle, iMiddle_Params);


        // logo View
        RelativeLayout.LayoutParams logoView_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The logo is added last, so it draws over the stretched strip, centered in the wrapper.
        logoView_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView logoView = new ImageView(this);
        logoView.setImageBitmap(this.board_top_logo_Bitmap);
        logoView.setLayoutParams(logoView_params);

        topWrapper.addView(logoView);

        return topWrapper;
    }

    /* BottomBarView (ImageView * 3) */
    private ViewGroup createBoardDown() {

        // Board Down Wrapper
        final RelativeLayout downWrapper = new RelativeLayout(this);
        // Mirror of createBoardTop, pinned to the bottom. Id 1100 is the target of the body's
        // ABOVE rule, and ids 1101 and 1102 anchor the middle strip.
        RelativeLayout.LayoutParams downWrapper_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        downWrapper_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downWrapper.setLayoutParams(downWrapper_params);	
        downWrapper.setId(1100);


        // Board Down left
        RelativeLayout.LayoutParams iLeft_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iLeft_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        final ImageView iLeft = new ImageView(this);
        iLeft.setLayoutParams(iLeft_params);
        iLeft.setImageBitmap(this.board_down_l_Bitmap);
        iLeft.setId(1101);

        downWrapper.addView(iLeft);

        // Board Down Right
        RelativeLayout.LayoutParams iRight_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iRight_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageView iRight = new ImageView(this);
        iRight.setLayoutParams(iRight_params);
        iRight.setImageBitmap(this.board_down_r_Bitmap);
        iRight.setId(1102);

        downWrapper.addView(iRight);


        // Board Down Center
        RelativeLayout.LayoutParams iMiddle_Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        iMiddle_Params.addRule(RelativeLayout.RIGHT_OF, iLeft.getId());
        iMiddle_Params.addRule(RelativeLayout.LEFT_OF, iRight.getId());
        ImageView iMiddle = new ImageView(this);
        iMiddle.setLayoutParams(iMiddle_Params);
        iMiddle.setImageBitmap(this.board_down_m_Bitmap);
        iMiddle.setScaleType(ImageView.ScaleType.FIT_XY);

        downWrapper.addView(iMiddle, iMiddle_Params);


        // logo View
        RelativeLayout.LayoutParams logoView_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoView_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView logoView = new ImageView(this);
        logoView.setImageBitmap(this.board_down_logo_Bitmap);
        logoView.setLayoutParams(logoView_params);

        downWrapper.addView(logoView);

        return downWrapper;
    }


    /**
     * Builds the page view and schedules the first load through mHandler. With no URL and no local
     * asset, it closes at once. During onCreate userAgreeAnimation does not exist yet, so those
     * branches call finish(), and the destroyParentActivity value set here decides in onDestroy
     * whether the process exits.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        final WebView web = new WebView(this);

        web.setLayoutParams(FILL_PARAMS);
        // JavaScript is on and caching is off, so every load fetches the page again.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewCallBack());
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setBackgroundColor(this.innerTextboxBackgroundColor);
        

        // The local asset is used only when both URLs are empty.
        if(TextUtils.isEmpty(this.url) && TextUtils.isEmpty(this.agreement_ex_url)) {
            Logger.d(Auth.TAG, "[AuthUIActivity] url is empty, loading Local Data");
            if(!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
                final Runnable webViewRun = new Runnable() { 
                    public void run() { 
                        web.loadUrl("file:///android_asset/" + Property.getInstance().getValue("auth.agreement_local_file"));
                    } 
                }; 

                // A zero-delay post runs the load after the current lifecycle message finishes,
                // not while the view is still being constructed.
                if(this.mHandler != null) {
                    this.mHandler.postDelayed(webViewRun, 0);
                }
            }
            else {
                Logger.d(Auth.TAG, "[AuthUIActivity] loading Local Data failed, Local Data is empty.");
                // When there is no page to show, a stored auth.agreement_version of "0" leaves
                // destroyParentActivity true, so the process exits on destroy. Any other stored
                // value, including none, clears the flag so the app continues.
                if(TextUtils.equals("0", Property.getInstance().getValue("auth.agreement_version"))) {
                    Logger.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");
                    if(this.userAgreeAnimation != null) {
                        this.userAgreeAnimation.closeAgreementUI(-1);
                    }
                    else {
                        this.finish();
                    }
                }
                else {
                    Logger.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI");
                    this.destroyParentActivity = false;
                    if(this.userAgreeAnimation != null) {
                        this.userAgreeAnimation.closeAgreementUI(0);
                    }
                    else {
                        this.finish();
                    }
                }
            }
        }
        else {
            // url takes priority; agreement_ex_url is loaded first only when url is empty.
            final Runnable webViewRun = new Runnable() { 
                public void run() { 
                    if(!TextUtils.isEmpty(url))
                        web.loadUrl(url);
                    else if(!TextUtils.isEmpty(agreement_ex_url))
                        web.loadUrl(agreement_ex_url);
                    else
                        web.loadUrl(url);
                } 
            }; 

            if(this.mHandler != null) {
                this.mHandler.postDelayed(webViewRun, 0);
            }
        }

        return web;
    }

    /**
     * Drives the load lifecycle. Page start schedules a delayed progress dialog and the fallback;
     * page finish clears the flags and dismisses the dialogs. Main-frame errors trigger the
     * fallback at once, and URL interception records consent.
     */
    class WebViewCallBack extends WebViewClient {
        /**
         * Created lazily by the 1300 ms runnable; dismissed by onPageFinished or by
         * LocalDataRunnable when it closes the screen.
         */
        ProgressDialog webProgressDialog = null;
        boolean isProgressingScheme = false;

        /**
         * Every page start, including loads of the local asset and of agreement_ex_url, posts a
         * new progress runnable and the fallback runnable again.
         */
        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            Logger.d(Auth.TAG, "[AuthUIActivity] onPageStarted url : " + url);

            // ProgressDialog - 로딩시작
            final Runnable progressDialogRun = new Runnable() { 
                public void run() { 
                    // The dialog appears only if no page has finished within 1300 ms. A new one is
                    // made only when none is showing, so repeated starts don't stack dialogs.
                    if(webViewTimeoutFlag == true) {
                        if(webProgressDialog == null 
                                || webProgressDialog.isShowing() == false
                                ) {
                            // Web Progress
                            webProgressDialog = new ProgressDialog(UserAgreeDialog.this);
                            webProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            webProgressDialog.setMessage(loadingText);    
                            webProgressDialog.setCancelable(true);
                            webProgressDialog.show();
                        }
                    }
                } 
            };

            if(UserAgreeDialog.this.mHandler != null) {
                UserAgreeDialog.this.mHandler.postDelayed(progressDialogRun, 1300);
            }

            // WebView 10초 타임아웃시 동작함
            localDataRunnable.setWebView(view);
            // After 10000 ms the fallback runs, and it does nothing unless a flag is still set.
            // Each post uses the same LocalDataRunnable instance, pointed at the current WebView.
            if(UserAgreeDialog.this.mHandler != null) {
                UserAgreeDialog.this.mHandler.postDelayed(localDataRunnable, 10000);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.d(Auth.TAG, "[AuthUIActivity] onLoadResource url : " + url);
            super.onLoadResource(view, url);
        }

        /**
         * Clearing both flags turns every pending fallback and delayed progress runnable into a
         * no-op.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d(Auth.TAG, "[AuthUIActivity] onPageFinished url : " + url);
            webViewTimeoutFlag = false;
            webViewErrorFlag = false;

            // The retry dialog is dismissed and cleared only while it is showing.
            if(webViewRetryDialog != null) {
                if(webViewRetryDialog.isShowing()) {
                    webViewRetryDialog.dismiss();
                    webViewRetryDialog = null;
                }
            }

            if(this.webProgressDialog != null 
                    && this.webProgressDialog.isShowing() == true
                    ) {
                this.webProgressDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }

        /**
         * Older error callback. Every error reported here counts as a page failure and runs the
         * fallback immediately, without waiting for the timeout.
         */
        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError url : " + failingUrl);
            Logger.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError errorCode : " + errorCode);
            Logger.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError description : " + description);

            webViewErrorFlag = true;

            localDataRunnable.setWebView(view);
            if(UserAgreeDialog.this.mHandler != null) {
                UserAgreeDialog.this.mHandler.post(localDataRunnable);
            }
        }

        /**
         * The newer callback treats only main-frame failures as a page failure; subresource errors
         * go to the default handling.
         */
        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view,
                WebResourceRequest request,
                WebResourceError error) {
            Logger.d(Auth.TAG, "[AuthUIActivity] onReceivedError url : " + request.getUrl());
            if(request.isForMainFrame()) {
                Logger.w(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
                Logger.w(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame Description : " + error.getDescription());

                webViewErrorFlag = true;

                localDataRunnable.setWebView(view);
                if(UserAgreeDialog.this.mHandler != null) {
                    UserAgreeDialog.this.mHandler.post(localDataRunnable);
                }
            }
            else {
                super.onReceivedError(view, request, error);
            }
        }

        /**
         * HTTP error statuses are only logged, and only for the main frame. They don't set
         * webViewErrorFlag or trigger the fallback.
         */
        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if(request.isForMainFrame()) {
                Logger.d(Auth.TAG, "[AuthUIActivity] onReceivedHttpError url : " + request.getUrl());
                Logger.d(Auth.TAG, "[AuthUIActivity] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(Auth.TAG, "[AuthUIActivity] shouldOverrideUrlLoading url : " + url);

            if(url != null) {
                try {
                    final Uri uri = Uri.parse(url);

                    // The guard flag blocks a second matching URL while the first one is being
                    // handled.
                    if(TextUtils.equals("c2s", uri.getScheme())
                            && TextUtils.equals("activeuser", uri.getHost())
                            && this.isProgressingScheme == false
                            ) {
                        // If neither query value is present, the flag stays set and false is
                        // returned, so later matching URLs are not intercepted any more.
                        this.isProgressingScheme = true;
                        String queryParameterName = null;
                        // "agreement" wins when both values are present.
                        try {
                            // 에러방어 코드
                            if(!TextUtils.isEmpty(uri.getQueryParameter("agreement"))) {
                                queryParameterName = "agreement";
                            }
                            else if(!TextUtils.isEmpty(uri.getQueryParameter("agreement_ex"))) {
                                queryParameterName = "agreement_ex";
                            }
                            else {
                                queryParameterName = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Logger.d(Auth.TAG, "[AuthUIActivity] queryParameterName : " + queryParameterName);
                        if(TextUtils.equals("agreement", queryParameterName)) {
                            // 개인정보이용약관처리
                            Property.getInstance().setValue("auth.agreement_version", String.valueOf(UserAgreeDialog.this.agreement_version));
                            Property.getInstance().setValue("auth.agreement_data", url);
                            Property.getInstance().setValue("auth.agreement_privacy_state", "agree");
                            // Writes to storage at once only when Property does not save
                            // automatically; the same check follows every group of setValue calls
                            // below.
                            if(!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(UserAgreeDialog.this);
                            }

                            // agreement_ex 처리
                            if(TextUtils.isEmpty(UserAgreeDialog.this.agreement_ex_url)) {
                                UserAgreeDialog.this.destroyParentActivity = false;
                                userAgreeAnimation.closeAgreementUI(0);
                            }
                            else {
                                this.isProgressingScheme = false;
                                view.loadUrl(UserAgreeDialog.this.agreement_ex_url);
                            }

                            return true;
                        }
                        else if(TextUtils.equals("agreement_ex", queryParameterName)) {
                            // 약관추가동의 데이터 저장
                            try {
                                // The value is URL-decoded, Base64-decoded with the CRLF flag,
                                // then parsed as JSON; a failure at any step leaves the JSON null.
                                String agreement_ex_param_string = uri.getQueryParameter(queryParameterName);
                                JSONObject agreement_ex_param_json = null;

                                try {
                                    String agreement_ex_param_decodedData = new String(Base64.decode(URLDecoder.decode(agreement_ex_param_string, "UTF-8"), Base64.CRLF));
                                    agreement_ex_param_json = new JSONObject(agreement_ex_param_decodedData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if(agreement_ex_param_json != null) {
                                    int isAgreeSMS = agreement_ex_param_json.optInt("sms");
                                    // sms 1 stores "1", 0 stores "0", and any other number stores
                                    // "null". optInt returns 0 for an absent or non-numeric key,
                                    // so a missing sms field is stored as "0".
                                    Property.getInstance().setValue("auth.agreement_ex_state", ((isAgreeSMS == 1) ? "1" : ((isAgreeSMS == 0) ? "0" : "null")) );
                                    Property.getInstance().setValue("auth.agreement_ex_data", url);
                                    if(!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(UserAgreeDialog.this);
                                    }
                                }
                                else {
                                    // Undecodable data still records the state "null" but leaves
                                    // auth.agreement_ex_data unchanged.
                                    Property.getInstance().setValue("auth.agreement_ex_state", "null");
                                    if(!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(UserAgreeDialog.this);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Property.getInstance().setValue("auth.agreement_ex_state", "null");
                                if(!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(UserAgreeDialog.this);
                                }
                            }

                            // Both the decoded and the failed cases close the screen and keep the
                            // app running.
                            UserAgreeDialog.this.destroyParentActivity = false;
                            userAgreeAnimation.closeAgreementUI(0);

                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Delegates to the string version, so both API levels share one path and one guard
            // flag.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * A single fallback instance is reused for every timeout and error post, so it loads into
         * whichever WebView was set last.
         */
        LocalDataRunnable localDataRunnable = new LocalDataRunnable();
        class LocalDataRunnable implements Runnable {
            WebView webView = null;
            public LocalDataRunnable() {

            }

            public void setWebView(WebView webView) {
                this.webView = webView;
            }

            /**
             * Does nothing once a page has finished. Otherwise it compares the intent's
             * agreement_version with auth.agreement_local_ver, which counts as 0 when missing or
             * not a number. Equal versions with a local file set load that asset; equal versions
             * without one, or unequal versions, close the screen. Example: intent 3 and local 3
             * with a file load the asset, while intent 4 against local 3 clears
             * destroyParentActivity and closes with 0.
             */
            @Override
            public void run() {
                if(webViewTimeoutFlag == true
                        || webViewErrorFlag == true
                        ) {
                    Logger.d(Auth.TAG, "[AuthUIActivity] webViewTimeoutFlag : " + webViewTimeoutFlag);
                    Logger.d(Auth.TAG, "[AuthUIActivity] webViewErrorFlag : " + webViewErrorFlag);
                    // check agreement version
                    int localVersion = 0;
                    // Property values are strings. Integer.valueOf throws on null or non-digit
                    // text, and the empty catch keeps localVersion at 0.
                    try {
                        localVersion = Integer.valueOf(Property.getInstance().getValue("auth.agreement_local_ver"));
                    } catch (Exception e) {

                    }

                    Logger.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable agreement_version : " + agreement_version);
                    Logger.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable localVersion : " + localVersion);
                    if(agreement_version == localVersion) {
                        if(!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
                            // load to local data
                            Logger.d(Auth.TAG, "[AuthUIActivity] loading Local Data.");
                            // Loading the asset fires onPageStarted again, which posts another
                            // progress runnable and another fallback.
                            webView.loadUrl("file:///android_asset/" + Property.getInstance().getValue("auth.agreement_local_file"));
                        }
                        else {
                            Logger.d(Auth.TAG, "[AuthUIActivity] Local Data is Empty.");

                            // ProgressDialog - 로딩종료
                            if(WebViewCallBack.this.webProgressDialog != null 
                                    && WebViewCallBack.this.webProgressDialog.isShowing() == true
                                    ) {
                                WebViewCallBack.this.webProgressDialog.dismiss();
                            }

                            // Same rule as in createWebView: a stored version of "0" closes with
                            // -1 and leaves destroyParentActivity true; any other value clears it
                            // and closes with 0.
                            if(TextUtils.equals("0", Property.getInstance().getValue("auth.agreement_version"))) {
                                Logger.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");

                                userAgreeAnimation.closeAgreementUI(-1);
                            }
                            else {
                                Logger.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI");

                                UserAgreeDialog.this.destroyParentActivity = false;
                                userAgreeAnimation.closeAgreementUI(0);
                            }
                        }
                    }
                    else {
                        // Any version mismatch dismisses the progress dialog, clears
                        // destroyParentActivity and closes with 0.
                        Logger.d(Auth.TAG, "[AuthUIActivity] agreement_version & localVersion are not equals, pass Agreement UI");

                        // ProgressDialog - 로딩종료
                        if(WebViewCallBack.this.webProgressDialog != null 
                                && WebViewCallBack.this.webProgressDialog.isShowing() == true
                                ) {
                            WebViewCallBack.this.webProgressDialog.dismiss();
                        }

                        UserAgreeDialog.this.destroyParentActivity = false;
                        userAgreeAnimation.closeAgreementUI(0);
                    }
                }
            }
        }
    }

    /**
     * Builds the retry prompt. Retry reloads the page and schedules a check 10000 ms later; if no
     * page has finished by then, that check builds and shows a fresh copy of this dialog. Quit
     * dismisses the given progress dialog and closes with -1, leaving destroyParentActivity
     * unchanged.
     */
    private AlertDialog getRetryAgreementVersionDialog(Context context, final WebView webView, final ProgressDialog progressDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the back key and outside taps cannot dismiss it; one of the two
        // buttons must be chosen.
        builder.setCancelable(false);
        builder.setTitle(errorTitleText);
        builder.setMessage(errorMsgText);
        builder.setPositiveButton(retryText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : retry");

                // 10초 타임아웃
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // The new dialog is stored in webViewRetryDialog so onPageFinished can
                        // dismiss it.
                        if(webViewTimeoutFlag == true) {
                            webViewRetryDialog = 
                                    getRetryAgreementVersionDialog(UserAgreeDialog.this, webView, progressDialog);
                            webViewRetryDialog.show();
                        }
                    }
                };

                if(mHandler != null) {
                    mHandler.postDelayed(run, 10000);
                }

                // The timeout is posted before the reload starts. A page that finishes in time
                // clears webViewTimeoutFlag, and the posted check then does nothing.
                webView.reload();
            }
        });
        builder.setNegativeButton(quitText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : quit");

                if(progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // close Agreement UI
                userAgreeAnimation.closeAgreementUI(-1);
            }
        });

        return builder.create();
    }

    /**
     * Reads an asset as text and joins the lines with no separator, so "a\nb" becomes "ab". An
     * IOException returns whatever was read before it, possibly an empty string. The reader uses
     * the default charset.
     */
    private String readLocalFileData(String fileName) {
        StringBuilder sb = new StringBuilder();

        try {
            InputStream page = getResources().getAssets().open(fileName);
            BufferedReader r = new BufferedReader(new InputStreamReader(page));
            String s = null;
            while ((s = r.readLine()) != null) {
                sb.append(s);
            }
            r.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        String data = sb.toString(); 
        Logger.d(Auth.TAG, "[AuthUIActivity] Local Agreement File Data : " + data);

        return data;
    }


    /*
     * 비트맵 로드
     */
    private void loadBitmaps() {
        // A null or empty app id becomes "", so the startsWith checks below cannot throw.
        String appid = TextUtils.isEmpty(Configuration.getAppId()) ? "" : Configuration.getAppId();
        String resourceOffset = "";

        try {
            // Two app id prefixes each select a suffix that is appended to the three logo file
            // names; any other id uses the plain names.
            resourceOffset = appid.startsWith("com.daldavel") ? "_daldavel" : (appid.startsWith("com.gamevil") ? "_gamevil" : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each field is loaded only while it is null, so a second call loads nothing new.
        if(this.logoBitmap == null) {
            this.logoBitmap = this.loadBitmap("activeuser_logo"+ resourceOffset +".png");
        }

        // activeuser_close_button.png
        if(this.closeBitmap == null) {
            this.closeBitmap = this.loadBitmap("activeuser_close_button" + ".png");
        }

        // 00_board_top_l.png
        if(this.board_top_l_Bitmap == null) {
            this.board_top_l_Bitmap = this.loadBitmap("00_board_top_l" + ".png");
        }

        // 00_board_top_m.png
        if(this.board_top_m_Bitmap == null) {
            this.board_top_m_Bitmap = this.loadBitmap("00_board_top_m" + ".png");
        }

        // 00_board_top_r.png
        if(this.board_top_r_Bitmap == null) {
            this.board_top_r_Bitmap = this.loadBitmap("00_board_top_r" + ".png");
        }

        // 00_board_top_logo.png
        if(this.board_top_logo_Bitmap == null) {
            this.board_top_logo_Bitmap = this.loadBitmap("00_board_top_logo" + resourceOffset + ".png");
        }

        // 00_board_down_l.png
        if(this.board_down_l_Bitmap == null) {
            this.board_down_l_Bitmap = this.loadBitmap("00_board_down_l" + ".png");
        }

        // 00_board_down_m.png
        if(this.board_down_m_Bitmap == null) {
            this.board_down_m_Bitmap = this.loadBitmap("00_board_down_m" + ".png");
        }

        // 00_board_down_r.png
        if(this.board_down_r_Bitmap == null) {
            this.board_down_r_Bitmap = this.loadBitmap("00_board_down_r" + ".png");
        }

        // 00_board_down_logo.png
        if(this.board_down_logo_Bitmap == null) {
            this.board_down_logo_Bitmap = this.loadBitmap("00_board_down_logo" + resourceOffset + ".png");
        }

        // 00_board_textbox_center_top.png
        if(this.board_textbox_center_top_Bitmap == null) {
            this.board_textbox_center_top_Bitmap = this.loadBitmap("00_board_textbox_center_top" + ".png");
        }

        // 00_board_textbox_center_down.png
        if(this.board_textbox_center_down_Bitmap == null) {
            this.board_textbox_center_down_Bitmap = this.loadBitmap("00_board_textbox_center_down" + ".png");
        }

        // 00_board_textbox_side_left.png
        if(this.board_textbox_side_left_Bitmap == null) {
            this.board_textbox_side_left_Bitmap = this.loadBitmap("00_board_textbox_side_left" + ".png");
        }

        // 00_board_textbox_side_right.png
        if(this.board_textbox_side_right_Bitmap == null) {
            this.board_textbox_side_right_Bitmap = this.loadBitmap("00_board_textbox_side_right" + ".png");
        }

        // 00_board_textbox_edge_1.png
        if(this.board_textbox_edge_1_Bitmap == null) {
            this.board_textbox_edge_1_Bitmap = this.loadBitmap("00_board_textbox_edge_1" + ".png");
        }

        // 00_board_textbox_edge_2.png
        if(this.board_textbox_edge_2_Bitmap == null) {
            this.board_textbox_edge_2_Bitmap = this.loadBitmap("00_board_textbox_edge_2" + ".png");
        }

        // 00_board_textbox_edge_3.png
        if(this.board_textbox_edge_3_Bitmap == null) {
            this.board_textbox_edge_3_Bitmap = this.loadBitmap("00_board_textbox_edge_3" + ".png");
        }

        // 00_board_textbox_edge_4.png
        if(this.board_textbox_edge_4_Bitmap == null) {
            this.board_textbox_edge_4_Bitmap = this.loadBitmap("00_board_textbox_edge_4" + ".png");
        }

        // 00_btn_default_l.png
        if(this.btn_default_l_Bitmap == null) {
            this.btn_default_l_Bitmap = this.loadBitmap("00_btn_default_l" + ".png");
        }

        // 00_btn_default_m_1.png
        if(this.btn_default_m_1_Bitmap == null) {
            this.btn_default_m_1_Bitmap = this.loadBitmap("00_btn_default_m_1" + ".png");
        }

        // 00_btn_default_r.png
        if(this.btn_default_r_Bitmap == null) {
            this.btn_default_r_Bitmap = this.loadBitmap("00_btn_default_r" + ".png");
        }

        // 00_btn_select_l.png
        if(this.btn_select_l_Bitmap == null) {
            this.btn_select_l_Bitmap = this.loadBitmap("00_btn_select_l" + ".png");
        }

        // 00_btn_select_m_1.png
        if(this.btn_select_m_1_Bitmap == null) {
            this.btn_select_m_1_Bitmap = this.loadBitmap("00_btn_select_m_1" + ".png");
        }

        // 00_btn_select_r.png
        if(this.btn_select_r_Bitmap == null) {
            this.btn_select_r_Bitmap = this.loadBitmap("00_btn_select_r" + ".png");
        }

        // 00_check_btn.png
        if(this.check_btn_Bitmap == null) {
            this.check_btn_Bitmap = this.loadBitmap("00_check_btn" + ".png");
        }
    }

    /**
     * Opens the asset, decodes it and rescales it to xDP(width) by yDP(height) with filtering; a
     * 100×40 image at 1.8 becomes 180×72. If the asset cannot be opened, the IOException is
     * printed and null is returned. try-with-resources closes the stream in both cases.
     */
    private Bitmap loadBitmap(String filePath) {
        Bitmap bitmap = null;
        try (InputStream asset = getResources().getAssets().open(filePath)) {
            bitmap = BitmapFactory.decodeStream(asset);
            bitmap = Bitmap.createScaledBitmap(bitmap, xDP(bitmap.getWidth()), yDP(bitmap.getHeight()), true);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        return bitmap;
    }

    /**
     * The consent flow drops the handlers and recycles every bitmap; the permission flow releases
     * its layout. Then, if destroyParentActivity is still true, System.exit(0) ends the process
     * before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        Logger.d(Auth.TAG, "[AuthUIActivity] onDestroy");

        if(this.actionState == null) {
            // Nulling the handlers makes later null-checked posts skip, but runnables already
            // queued still run.
            this.mHandler = null;
            this.mBackKeyHandler = null;

            // Recycled bitmaps cannot be drawn. Each field is also nulled, so loadBitmaps would
            // load it again rather than reuse a recycled one.
            if(this.logoBitmap != null) {
                this.logoBitmap.recycle();
            }
            this.logoBitmap = null;

            if(this.closeBitmap != null) {
                this.closeBitmap.recycle();
            }
            this.closeBitmap = null;

			if(this.board_top_l_Bitmap != null) {
				this.board_top_l_Bitmap.recycle();
			}
            this.board_top_l_Bitmap = null;

			if(this.board_top_m_Bitmap != null) {
				this.board_top_m_Bitmap.recycle();
			}
            this.board_top_m_Bitmap = null;

			if(this.board_top_r_Bitmap != null) {
				this.board_top_r_Bitmap.recycle();
			}
            this.board_top_r_Bitmap = null;

			if(this.board_top_logo_Bitmap != null) {
				this.board_top_logo_Bitmap.recycle();
			}
            this.board_top_logo_Bitmap = null;

			if(this.board_down_l_Bitmap != null) {
				this.board_down_l_Bitmap.recycle();
			}
            this.board_down_l_Bitmap = null;

			if(this.board_down_m_Bitmap != null) {
				this.board_down_m_Bitmap.recycle();
			}
            this.board_down_m_Bitmap = null;

			if(this.board_down_r_Bitmap != null) {
				this.board_down_r_Bitmap.recycle();
			}
            this.board_down_r_Bitmap = null;

			if(this.board_down_logo_Bitmap != null) {
				this.board_down_logo_Bitmap.recycle();
			}
            this.board_down_logo_Bitmap = null;

			if(this.board_textbox_center_top_Bitmap != null) {
				this.board_textbox_center_top_Bitmap.recycle();
			}
            this.board_textbox_center_top_Bitmap = null;

			if(this.board_textbox_center_down_Bitmap != null) {
				this.board_textbox_center_down_Bitmap.recycle();
			}
            this.board_textbox_center_down_Bitmap = null;

			if(this.board_textbox_side_left_Bitmap != null) {
				this.board_textbox_side_left_Bitmap.recycle();
			}
            this.board_textbox_side_left_Bitmap = null;

			if(this.board_textbox_side_right_Bitmap != null) {
				this.board_textbox_side_right_Bitmap.recycle();
			}
            this.board_textbox_side_right_Bitmap = null;

			if(this.board_textbox_edge_1_Bitmap != null) {
				this.board_textbox_edge_1_Bitmap.recycle();
			}
            this.board_textbox_edge_1_Bitmap = null;

			if(this.board_textbox_edge_2_Bitmap != null) {
				this.board_textbox_edge_2_Bitmap.recycle();
			}
            this.board_textbox_edge_2_Bitmap = null;

			if(this.board_textbox_edge_3_Bitmap != null) {
				this.board_textbox_edge_3_Bitmap.recycle();
			}
            this.board_textbox_edge_3_Bitmap = null;

			if(this.board_textbox_edge_4_Bitmap != null) {
				this.board_textbox_edge_4_Bitmap.recycle();
			}
            this.board_textbox_edge_4_Bitmap = null;

			if(this.btn_default_l_Bitmap != null) {
				this.btn_default_l_Bitmap.recycle();
			}
            this.btn_default_l_Bitmap = null;

			if(this.btn_default_m_1_Bitmap != null) {
				this.btn_default_m_1_Bitmap.recycle();
			}
            this.btn_default_m_1_Bitmap = null;

			if(this.btn_default_r_Bitmap != null) {
				this.btn_default_r_Bitmap.recycle();
			}
            this.btn_default_r_Bitmap = null;

			if(this.btn_select_l_Bitmap != null) {
				this.btn_select_l_Bitmap.recycle();
			}
            this.btn_select_l_Bitmap = null;

			if(this.btn_select_m_1_Bitmap != null) {
				this.btn_select_m_1_Bitmap.recycle();
			}
            this.btn_select_m_1_Bitmap = null;

			if(this.btn_select_r_Bitmap != null) {
				this.btn_select_r_Bitmap.recycle();
			}
            this.btn_select_r_Bitmap = null;

			if(this.check_btn_Bitmap != null) {
				this.check_btn_Bitmap.recycle();
			}
            this.check_btn_Bitmap = null;
        }
        else if(TextUtils.equals(actionState, AuthImpl.CHECK_PERMISSION)) {
            // No bitmaps are loaded in the permission flow, so only the layout is released.
            if(this.checkPermissionUILayout != null) {
                this.checkPermissionUILayout.release();
            }
        }

        // While this flag is true, the whole process exits here and super.onDestroy is never
        // reached; paths that clear it keep the process running.
        if(this.destroyParentActivity == true) {
            System.exit(0);
        }

        super.onDestroy();
    }

    /**
     * Passes orientation changes on. In the consent flow, both portrait and landscape call
     * configurationChanged, and any other orientation value is ignored.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(this.actionState == null) {
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                this.userAgreeAnimation.configurationChanged();                
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                this.userAgreeAnimation.configurationChanged();     
            }
        }
        else if(TextUtils.equals(this.actionState, AuthImpl.CHECK_PERMISSION)) {
            if(this.checkPermissionUILayout != null) {
                this.checkPermissionUILayout.onOrientationChanged(newConfig.orientation);
            }
        }
    }


    /**
     * A TextView that, when fit is on and maxHeight is positive, lowers its text size by 2 px
     * after each draw while the first line's baseline lies below maxHeight.
     */
    protected class TextFitTextView extends TextView {

        boolean fit = false;
        /**
         * -1 turns shrinking off; only a positive value is compared.
         */
        int maxHeight = -1;

        public TextFitTextView(Context context) {
            super(context);

        }

        public TextFitTextView(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

        }

        /**
         * Keeps maxHeight at -1, so this overload sets only the flag and never shrinks the text.
         */
        public void setFitTextToBox(Boolean fit) {
            this.setFitTextToBox(fit,-1);
        }

        /**
         * Both values take effect on the next onDraw.
         */
        public void setFitTextToBox(Boolean fit, int maxHeight) {
            this.fit = fit;
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (this.fit) {
                this._shrinkToFit();
            }

        }

        protected void _shrinkToFit() {
            final
            Rect r = new Rect();
            final int lineBounds = getLineBounds(0, r);

            final float size = getTextSize();

            if (this.maxHeight > 0 && lineBounds > this.maxHeight) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 2);
                this._shrinkToFit();
            }
        }
    }

    /**
     * Replaces the six English defaults with localized strings from Resource. onCreate calls it
     * before any of them can be shown.
     */
    public void setAgreementText(Context context){
        this.errorTitleText = Resource.getString(context, "hive_useragree_dialog_title");
        this.errorMsgText = Resource.getString(context, "hive_useragree_dialog_msg");
        this.retryText = Resource.getString(context, "hive_useragree_dialog_retry");
        this.quitText = Resource.getString(context, "hive_useragree_dialog_quit");
        this.backKeyText = Resource.getString(context, "hive_useragree_dialog_backkey");
        this.loadingText = Resource.getString(context, "hive_useragree_dialog_loading");
    }

    enum WebViewState {
        AGREEMENT(),
        AGREEMENT_EX();

        private WebViewState(){}
    }

    /**
     * Asks CheckPermission for the denied permissions. If any remain, it shows
     * CheckPermissionLayout and, once that reports finished, requests them with code 92295121.
     * Otherwise it notifies the listener, clears destroyParentActivity and finishes.
     * onActivityResult runs it again as well.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        String[] deniedPerm = CheckPermission.getInstance().getDeniedPermissionList(this);
        if(deniedPerm.length > 0) {
            this.checkPermissionUILayout = new CheckPermissionLayout(this,
                    CheckPermission.getInstance().getCheckPermissionCase(this),
                    new CheckPermissionLayout.OnFinishedListener() {

                        @Override
                        public void onFinished() {
                            // requestPermissions needs API 23, hence the TargetApi annotation; the
                            // answer arrives in onRequestPermissionsResult.
                            requestPermissions(deniedPerm, 92295121);
                        }
                    });

            setContentView(this.checkPermissionUILayout);
        }
        else {
            // Nothing is denied, so the listener is told at once and the process is kept.
            this.destroyParentActivity = false;
            CheckPermission.getInstance().getListener().onAuthCheckPermissionListener();
            finish();
        }
    }

    /**
     * The grant results are not inspected: any answer for this request code notifies the listener,
     * keeps the process and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult - " + requestCode);

        if(requestCode == 92295121) {
            Logger.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult");

            this.destroyParentActivity = false;
            CheckPermission.getInstance().getListener().onAuthCheckPermissionListener();
            this.finish();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A result for request code 923111211 runs the denied-permission check again; its result code
     * and data are not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(Auth.TAG, "[AuthUIActivity] onActivityResult - " + requestCode);

        if(requestCode == 923111211) {
            requestPermission();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

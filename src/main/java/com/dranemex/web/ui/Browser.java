package com.dranemex.web.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.letv.android.sdk.main.BDVideoPartner;
import com.letv.android.sdk.main.IVideo;
import com.letv.android.sdk.utp.PlayUtils;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.UserInfo;
import com.dranemex.web.share.Share;
import com.dranemex.web.share.WeChatType;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.DownloadUtil;
import com.dranemex.web.util.LetvDes;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.dranemex.web.util.Utility;
import com.dranemex.web.view.ProgressWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the bottom bar and the image popup, and as the pull
 * listener for the page. In ad mode init never runs, so webView, the bottom bar views and the
 * popup views stay null for the life of that instance.
 */
public class Browser extends BaseActivity implements OnClickListener,OnRefreshListener2<WebView>{

    // 用于Activity返回判断
    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int URL_RESULTCODE = 0;
    // 浏览器主页
    private PullToRefreshWebView pullToRefreshWebView;
    private ImageView ad_refresh,ad_finish;
    private Button ad_back,ad_forward;
    // 浏览器类型
    private WebView webView;
    private WebSettings settings;
    // 加载进度住
    private ProgressBar pb;
    private RelativeLayout rl_error;// 网络错误
    private FrameLayout fl_otherbrowser;
    /**
     * Second WebView, used only in ad mode. It sits inside fl_otherbrowser and is shown in place
     * of the pull-to-refresh page until its panel is closed.
     */
    private ProgressWebView in_otherbrowser;
    // 底部操作条
    private ImageView iv_back, iv_refresh, bt_refresh;
    // 底部浏览器操作条
    private Button bt_back, bt_forward;
    private ImageView bt_ziyuan;

    // 用作显示自定义View（视频播放）
    private RelativeLayout rl_web;
    /**
     * Holds the page's fullscreen video view between onShowCustomView and onHideCustomView; rl_web
     * is hidden while this is visible.
     */
    private FrameLayout video_fullView;

    private LinearLayout line_top;

    // 自定义View
    private View xCustomView;
    // 自定义View的Callback
    private WebChromeClient.CustomViewCallback xCustomViewCallback;

    // 弹出框
    private View mPopView;
    private PopupWindow mPopupWindow;
    // 保存图片
    private TextView iv_image_url, iv_image_save, iv_image_cancel;

    private WebViewLongClickedListener mWebViewLongClickedListener;

    /**
     * While true, onProgressChanged shows and hides the progress bar. It is set false once
     * onPageFinished sends the user to Login.
     */
    private boolean isIn = true;
    /**
     * Set when back is pressed on the error panel with no history. onReceivedError uses it to
     * choose the error panel without a back button, unless the WebView has gained history since.
     */
    private boolean isShow = false;

    /**
     * Pending upload callback from a page file input. It is stored by openFileChooser, answered in
     * onActivityResult and then set back to null.
     */
    public ValueCallback<Uri> mUploadMessage;

    private String url;

    private Dialog dialog;

    /**
     * Public static, so it can be raised from outside this class; the next onResume reloads the
     * page once and lowers it again.
     */
    public static boolean isRefresh = false;
    /**
     * When set, a back press with no page history finishes the activity at once instead of
     * starting the double-press exit, and the flag is cleared.
     */
    public static boolean isOther = false;

    public  boolean isAd = false;

    private static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * Image URL from the last long press, and its last path segment; the save action in the popup
     * downloads imgString into a file named imgName.
     */
    String imgString;
    String imgName;

    /**
     * Handles messages on the main thread: what 0 reloads the page, 1 hides the top bar, 2 shows
     * it. showSource posts 1 or 2 here because bridge methods are not called on the UI thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

            case 0:
                webView.reload();

                break;
            case 1:
                line_top.setVisibility(View.GONE);
                break;

            case 2:
                line_top.setVisibility(View.VISIBLE);
                break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Counts back presses for the double-press exit: 0 shows the hint, 1 exits. onResume resets
     * it, and so does a timer three seconds after the first press.
     */
    private int keyBackClickCount = 0;

    /**
     * Set true when onPageFinished sends the user to Login. The next page lacking the cookie sets
     * it back to false instead of redirecting again.
     */
    private boolean isLogin = false;
    private boolean isOne = true;

    // letv
    private Dialog progressDialog;
    /**
     * Read and then set to null on the logged-in path of onCreate and onNewIntent. An ACTION_VIEW
     * Intent with data sends its URI to setLetvFromOther instead of the normal URL load.
     */
    public static Intent letvIntent = null;// 用来存储第三方的Intent
    public static String albumId = "";
    private static final int SWIPE_MIN_DISTANCE = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Playback event callback handed to PlayUtils.playVideo. It ignores null videos and only logs
     * the current and total time when playback exits.
     */
    private BDVideoPartner.Callback cb = new BDVideoPartner.Callback() {
        public void onEvent(int event, String name, IVideo video) {
            if (video == null) {
                return;
            }
            switch (event) {
            case BDVideoPartner.EVENT_PLAY_START:
                break;
            case BDVideoPartner.EVENT_PLAY_STOP:
                break;
            case BDVideoPartner.EVENT_PLAY_PAUSE:
            case BDVideoPartner.EVENT_PLAY_ERROR:
                break;
            case BDVideoPartner.EVENT_PLAY_EXIT:
                if (video != null) {
                    // 经常在这里进行播放完毕事务处理
                    Log.e("", "curTime:" + video.mCurrentTime + "," + video.mTotalTime);

                }
                break;
            default:
                break;
            }
        }
    };

    private ProgressDialog waitdialog = null;

    /**
     * Chooses between two modes from the boolean extra kind. Ad mode shows in_otherbrowser on the
     * urlAd extra and wires that page's own back, forward, refresh and close buttons. Otherwise a
     * logged-in start builds the main page and loads either the stored outside link or the url
     * extra, and a logged-out start opens Splash and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationEx.getInstance().addActivity(this);
        setContentView(R.layout.activity_browser);
        pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.browser);
        video_fullView = (FrameLayout) findViewById(R.id.video_fullView);
        rl_web = (RelativeLayout) findViewById(R.id.rl_web);
        fl_otherbrowser = (FrameLayout) findViewById(R.id.fl_otherbrowser);
        in_otherbrowser = (ProgressWebView) findViewById(R.id.in_otherbrowser);
        isAd = getIntent().getBooleanExtra("kind", false);
        if(isAd){
            String urlString = getIntent().getStringExtra("urlAd");
            fl_otherbrowser.setVisibility(View.VISIBLE);
            pullToRefreshWebView.setVisibility(View.INVISIBLE);
            ad_back = (Button) findViewById(R.id.ad_back);
            ad_forward = (Button) findViewById(R.id.ad_forward);
            ad_finish = (ImageView) findViewById(R.id.ad_finish);
            ad_refresh = (ImageView) findViewById(R.id.ad_refresh);
            in_otherbrowser.loadUrl(urlString);
            // The ad WebView keeps every link inside itself. After each page its back and forward
            // buttons are enabled to match its history.
            in_otherbrowser.setWebViewClient(new android.webkit.WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    in_otherbrowser.loadUrl(url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (in_otherbrowser.canGoBack()) {
                        ad_back.setEnabled(true);
                    } else {
                        ad_back.setEnabled(false);
                    }
                    if (in_otherbrowser.canGoForward()) {
                        ad_forward.setEnabled(true);
                    } else {
                        ad_forward.setEnabled(false);
                    }

                    super.onPageFinished(view, url);
                }
            });
            ad_back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    in_otherbrowser.goBack();
                }
            });
            ad_forward.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    in_otherbrowser.goForward();
                }
            });

            ad_refresh.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    in_otherbrowser.reload();
                }
            });
            // Closing the panel only swaps visibility and clears isAd; the main page was never set
            // up, so later back presses take the webView == null branch in onKeyDown.
            ad_finish.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    fl_otherbrowser.setVisibility(View.GONE);
                    pullToRefreshWebView.setVisibility(View.VISIBLE);
                    isAd = false;
                }
            });
        }else{
            // Order matters here. init creates webView and the popup views that bindEvent attaches
            // listeners to, and both must run before any URL is loaded.
            if (ApplicationEx.getInstance().isLogin()) {
                init();
                bindEvent();
                initDialog();
                String action = null;
                if (letvIntent != null) {
                    action = letvIntent.getAction();
                }

                if (Intent.ACTION_VIEW.equals(action)) {
                    Uri uri_ = letvIntent.getData();
                    if (uri_ != null) {
                        setLetvFromOther(uri_.toString());
                    }
                } else {
                    loadUrl();
                }
                // Cleared whichever branch ran, so a stored Intent is acted on only once.
                letvIntent = null;
            } else {
                if(!isAd){
                    Intent intent = new Intent(this, Splash.class);
                    startActivity(intent);
                    finish();
                }

            }
        }
    }


    /**
     * Parses the older string form of the platform level; a string that is not a number leaves the
     * result at 0.
     */
    public int getPhoneAndroidSDK() {
        int version = 0;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Builds the main page: finds the views, creates the image-save popup, blanks the
     * pull-to-refresh labels and icon, and configures webView. It then installs the WebView's
     * clients, long-press handler, download handler and the Mobile bridge. onNewIntent calls it
     * again on a reused instance.
     */
    private void init() {
        line_top = (LinearLayout) findViewById(R.id.line_top);

        bt_back = (Button) findViewById(R.id.bt_back);
        bt_forward = (Button) findViewById(R.id.bt_forward);
        bt_ziyuan = (ImageView) findViewById(R.id.bt_ziyuan);
        bt_refresh = (ImageView) findViewById(R.id.bt_refresh);

        // The last constructor argument makes the popup focusable, so it takes key input while
        // shown.
        mPopView = LayoutInflater.from(this).inflate(R.layout.pop_save_photo, null);
        iv_image_url = (TextView) mPopView.findViewById(R.id.iv_image_url);
        iv_image_save = (TextView) mPopView.findViewById(R.id.iv_image_save);
        iv_image_cancel = (TextView) mPopView.findViewById(R.id.iv_image_cancel);
        mPopupWindow = new PopupWindow(mPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        pb = (ProgressBar) findViewById(R.id.pb);
        rl_error = (RelativeLayout) findViewById(R.id.rl_browser_error);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
        // Both ends of the pull get empty labels and no loading drawable, so pulling shows no text
        // or icon.
        pullToRefreshWebView.getLoadingLayoutProxy(true, true).setPullLabel("");
        pullToRefreshWebView.getLoadingLayoutProxy(true, true).setReleaseLabel("");
        pullToRefreshWebView.getLoadingLayoutProxy(true, true).setLoadingDrawable(null);
        pullToRefreshWebView.getLoadingLayoutProxy(true, true).setRefreshingLabel("");
        pullToRefreshWebView.getLoadingLayoutProxy(true, true).setLastUpdatedLabel("");

        webView = pullToRefreshWebView.getRefreshableView();

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");

        // The later setCacheMode call replaces this one, so pages load with LOAD_NO_CACHE.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        settings.setGeolocationEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        // Appends a fixed marker to the user agent string that the WebView already reports.
        settings.setUserAgentString(settings.getUserAgentString() + "dranemex_sns1.2");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        /*
         * 设置缓存模式 LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据 LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
         * LOAD_NO_CACHE: 不使用缓存，只从网络获取数据. LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
         */
        webView.requestFocus();
        mWebViewLongClickedListener = new WebViewLongClickedListener();
        webView.setOnLongClickListener(mWebViewLongClickedListener);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // Page scripts reach the JavaScriptinterface methods as window.Mobile, e.g. the showSource
        // call injected by onProgressChanged.
        webView.addJavascriptInterface(new JavaScriptinterface(), "Mobile");
        pullToRefreshWebView.setOnRefreshListener(this);
    }

    private void bindEvent() {
        iv_back.setOnClickListener(this);
        iv_refresh.setOnClickListener(this);
        iv_image_save.setOnClickListener(this);
        iv_image_url.setOnClickListener(this);
        iv_image_cancel.setOnClickListener(this);

        bt_back.setOnClickListener(this);
        bt_forward.setOnClickListener(this);
        bt_ziyuan.setOnClickListener(this);
        bt_refresh.setOnClickListener(this);

    }

    private void initDialog() {

    }

    /**
     * 升级/检测升级
     */
    private void initUpload() {
        if (ApplicationEx.getInstance().isNeedUpdate()) {
            OnClickListener okListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DownloadUtil load = new DownloadUtil(mContext);
                    load.downloadNewVersion();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ApplicationEx.getInstance().setNeedUpdate(false);
                }
            };
            OnClickListener cancelListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            dialog = ActivityUtils.AlertDownLoad(this, ApplicationEx.getInstance().getUpdateMessage(), new OnClickListener[] { cancelListener, okListener });
        }
    }

    /**
     * Loads the url extra. Cookies are copied into the WebView's store first so that the first
     * request carries them; with no extra, nothing is loaded.
     */
    private void loadUrl() {
        url = getIntent().getStringExtra("url");
        if (url != null) {
            synCookies(this, url);
            webView.loadUrl(url);
        }

    }

    /**
     * Starts video playback from a zlw link or an outside Intent URI, in one of two formats. With
     * "page&&data=json", the page is loaded and the JSON gives the playback fields. With
     * "page?query", the query gives those fields. Any parse or decode error is printed and nothing
     * plays.
     */
    private void setLetvFromOther(String uriD) {

        try {
            String mUri = "http" + uriD.substring(3);
            String[] str = mUri.split("&&");
            if (str.length == 2) {
                url = str[0];
                synCookies(this, url);
                webView.loadUrl(url);

                String str2 = str[1];
                if (str2 != null && !"".equals(str2)) {
                    // Takes the text after the first '=' of the second part, up to any further
                    // '=', URL-decodes it and reads it as JSON with the fields check_code,
                    // payer_name, uu, vu and lesson_name.
                    String uUrl = URLDecoder.decode(str2.split("=")[1], "UTF-8");
                    JSONObject jsonObject = new JSONObject(uUrl);
                    String check_codeString = jsonObject.optString("check_code");
                    String payer_nameString = jsonObject.optString("payer_name");
                    String uuString = jsonObject.optString("uu");
                    String vuString = jsonObject.optString("vu");
                    String lesson_name = jsonObject.optString("lesson_name");
                    String key = "YOUR_LETV_DES_KEY";
                    // check_code and payer_name arrive DES-encrypted and are decrypted with a
                    // fixed key before playback; uu, vu and lesson_name are used as sent.
                    String check_code = LetvDes.decryptDES(check_codeString, key);
                    String payer_name = LetvDes.decryptDES(payer_nameString, key);
                    PlayUtils.playVideo(this, "", uuString, vuString, lesson_name, cb, true, 0, payer_name, check_code);
                }
            } else if (str.length == 1) {
                // With no '?', index is -1 and the substring calls throw; the catch below swallows
                // that, and nothing plays.
                int index = mUri.indexOf("?");
                // The page part is loaded only while letvIntent is set. A link tapped inside the
                // page comes here with it null, so that only playback starts and the current page
                // stays.
                if (letvIntent != null) {
                    url = mUri.substring(0, index);
                    synCookies(this, url);
                    webView.loadUrl(url);
                }

                String title = mUri.substring(index + 1, mUri.length());
                String title_ = URLDecoder.decode(title, "UTF-8");
                // The whole query is decoded and then split into a Bundle by Utility.decodeUrl;
                // payer_name and check_code default to empty strings when absent.
                Bundle param = Utility.decodeUrl(title_);
                String uuString = param.getString("uu");
                String vuString = param.getString("vu");
                String lesson_name = param.getString("lesson_name");
                String payer_name = param.getString("payer_name","");
                String check_code = param.getString("check_code","");

                PlayUtils.playVideo(this, "", uuString, vuString, lesson_name, cb, true, 0, payer_name, check_code);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a new Intent for a running instance, which does anything only when it carries a url
     * extra. It repeats the full setup from onCreate, so views, clients and listeners are
     * installed afresh, and then either plays from letvIntent or loads the new url. super is
     * called after the work.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        url = intent.getStringExtra("url");
        if (url != null) {
            if (ApplicationEx.getInstance().isLogin()) {
                init();
                bindEvent();
                initDialog();

                String action = null;
                if (letvIntent != null) {
                    action = letvIntent.getAction();
                }

                if (Intent.ACTION_VIEW.equals(action)) {
                    Uri uri_ = letvIntent.getData();
                    if (uri_ != null) {
                        setLetvFromOther(uri_.toString());
                    }
                } else {
                    synCookies(this, url);
                    webView.loadUrl(url);
                }

                letvIntent = null;
            } else {
                if(!isAd){
                    Intent intent1 = new Intent(this, Splash.class);
                    startActivity(intent1);
                    finish();
                }

            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Resets the back-press count so that an old first press cannot become an exit. Applies a
     * pending isRefresh reload, and forces portrait unless landscape is already requested, which
     * keeps fullscreen video in landscape.
     */
    @Override
    public void onResume() {
        super.onResume();
        keyBackClickCount = 0;
        StatService.onResume(this);
        if (isRefresh) {
            pullToRefreshWebView.getRefreshableView().reload();
            isRefresh = false;
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.close:
            finish();
            break;
        default:
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copies the user's stored cookies into the WebView cookie store for url. With no cookie list,
     * the session cookies are removed instead. Each cookie becomes a header string, e.g. name N,
     * value V and domain D give "N=V; domain=D", and the store is synced after each one. The
     * method is static and takes a Context, so it needs no Browser instance.
     */
    public static void synCookies(Context context, String url) {
        List<Cookie> cookies = ApplicationEx.getInstance().getUserInfo().getCookies();
        // The sync manager has to be created before CookieSyncManager.getInstance() below can
        // return it.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (ApplicationEx.getInstance().getUserInfo().getCookies() == null) {
            cookieManager.removeSessionCookie();
        }
        if (cookies != null && !cookies.isEmpty()) {
            for (Cookie cookie : cookies) {
                String value = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                cookieManager.setCookie(url, value);
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // iv_back sits on the error panel. Going back hides the panel; with no history the panel
        // is shown again without its back button, and isShow is set for onReceivedError.
        case R.id.iv_back:
            if (webView.canGoBack()) {
                webView.goBack();
                hideError();
                isShow = false;
            } else {
                showNoBackError();
                isShow = true;
            }
            break;

        case R.id.iv_refresh:
            webView.reload();
            hideError();
            break;
        case R.id.bt_back:
            webView.goBack();
            break;
        case R.id.bt_forward:
            webView.goForward();
            break;
        case R.id.bt_refresh:
            webView.reload();
            break;
        case R.id.bt_ziyuan:
            // Loads the resource page through initWebView, which reconfigures the WebView before
            // loading.
            String shareUrl = getString(R.string.url) + "m_resource";
            initWebView(shareUrl);
            break;
        case R.id.iv_image_url:
            // Copies the long-pressed image URL that the popup shows as its text.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(iv_image_url.getText().toString().trim());
            Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show();
            mPopupWindow.dismiss();
            break;
        case R.id.iv_image_save:
            // The DownloadPic constructor starts its own thread, so creating it is enough to save
            // imgString as imgName in the background.
            new DownloadPic(imgString, imgName);
            mPopupWindow.dismiss();
            break;
        case R.id.iv_image_cancel:
            mPopupWindow.dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * Every back press is consumed (ret stays true); other keys go to the superclass. In ad mode
     * back walks the ad page's history and then closes the panel. Otherwise it walks the main
     * page's history before falling to exitDialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!isAd){
                if (webView == null) { // the ad's screen, its panel closed: the page was never set up
                    finish();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    exitDialog();
                }
            }else{
                if(in_otherbrowser.canGoBack()){
                    in_otherbrowser.goBack();
                }else{
                    isAd=false;
                    fl_otherbrowser.setVisibility(View.GONE);
                    pullToRefreshWebView.setVisibility(View.VISIBLE);
                }
            }

        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void exitDialog() {
        if (isOther) {
            finish();
            isOther = false;
        } else {
            // The switch uses the count and then increments it. The first press sees 0 and shows
            // the hint; a second press within three seconds sees 1, clears all cookies and exits
            // the app. The timer sets the count back to 0 from its own thread when the three
            // seconds pass.
            switch (keyBackClickCount++) {
            case 0:
                Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        keyBackClickCount = 0;
                    }
                }, 3000);
                break;
            case 1:
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                ApplicationEx.getInstance().exitApp();
                break;
            }
        }
    }

    /**
     * Long press on the page: an image opens the popup to copy its URL or save it.
     */
    private class WebViewLongClickedListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            boolean ret = false;
            HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
            if (hitTestResult == null) {
                return false;
            }
            int type = hitTestResult.getType();
            switch (type) {
            case HitTestResult.UNKNOWN_TYPE:
                break;
            case HitTestResult.IMAGE_TYPE:
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // 图片
                imgString = hitTestResult.getExtra();
                iv_image_url.setText(imgString);
                String[] imgs = imgString.split("/");
                imgName = imgs[imgs.length - 1];
                ret = true;
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b0000000")));
                mPopupWindow.showAtLocation(pullToRefreshWebView, Gravity.BOTTOM, 0, 0);
                mPopupWindow.setAnimationStyle(R.style.app_pop);
                // 点击弹起窗口外围时，window消失
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.update();

                break;
            // Other known hit types are consumed so no default long-press action runs; only
            // UNKNOWN_TYPE returns false.
            default:
                ret = true;
                break;
            }
            return ret;
        }
    }

    /**
     * Parses a zlw share link. Example: ?type=3&title=Hi&content=&img=a.png&url=u yields type 3,
     * title Hi, img a.png and shareUrl u, and the empty content takes the title. Types 1 to 5 pick
     * QZone, QQ, WeChat Moments, WeChat and Sina Weibo; 6 and any other number do nothing. A
     * missing '?' or a non-numeric type throws, and the catch drops the share.
     */
    public void share(String url) {
        try {
            String type = "";
            String title = "";
            String img = "";
            String content = "";
            String shareUrl = "";
            int index = url.indexOf("?");
            String data = url.substring(0, index);
            String temp = url.substring(index + 1, url.length());
            // Decoding happens before the split on '&' and '='. Each pair keeps only the text
            // between its first and second '='.
            temp = URLDecoder.decode(temp);
            String[] list = temp.split("&");
            for (int i = 0; i < list.length; i++) {
                String s = list[i];
                String[] list_ = s.split("=");
                if ("type".equals(list_[0])) {
                    if (list_.length > 1) {
                        type = list_[1];
                    }

                } else if ("title".equals(list_[0])) {
                    if (list_.length > 1) {
                        title = list_[1];
                    }
                } else if ("img".equals(list_[0])) {
                    if (list_.length > 1) {
                        img = list_[1];
                    }
                } else if ("content".equals(list_[0])) {
                    if (list_.length > 1) {
                        content = list_[1];
                    }
                } else if ("url".equals(list_[0])) {
                    if (list_.length > 1) {
                        shareUrl = list_[1];
                    }
                }
            }

            if (content == null || "".equals(content)) {
                content = title;
            }

            // Image URLs ending in .gif or .rar are cleared, so those shares go out without a
            // remote image.
            if (img.endsWith(".gif") || img.endsWith(".rar")) {
                img = "";
            }

            // The bundled logo goes to the WeChat calls as a Bitmap. It is also copied from assets
            // to external storage, so that the QQ, QZone and Weibo calls get a file path.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zl_logo);
            String localpath = getSDCardPath() + File.separator + getPackageName() + File.separator + "zl_logo.png";
            File file = new File(localpath);
            assetsDataToSD(localpath);

            switch (Integer.parseInt(type)) {
            case 1:
                Share.QZoneShare(this, title, content + shareUrl, shareUrl, img, localpath, new ShareActionListener(QZone.NAME));
                break;
            case 2:
                Share.QQShare(this, title, content + shareUrl, shareUrl, localpath, img, new ShareActionListener(QQ.NAME));
                break;
            case 3:
                Share.WeChatMomentShare(this, new ShareActionListener(WechatMoments.NAME), WeChatType.URL_PAGE, title, content, null, null, img, bitmap,
                        shareUrl);
                break;
            case 4:
                Share.WeChatShare(this, new ShareActionListener(Wechat.NAME), WeChatType.URL_PAGE, title, content, null, img, shareUrl, null, bitmap);
                break;
            case 5:
                Share.SinaWeiboShare(this, title + "  " + shareUrl, localpath, img, new ShareActionListener(SinaWeibo.NAME));
                break;
            case 6:
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Chrome hooks for the main page: location prompts, file inputs, progress, fullscreen video
     * and the video loading view.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View xprogressvideo;

        @Override
        public void onGeolocationPermissionsHidePrompt() {

            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            OnClickListener okListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Allow grants the permission and keeps it for origin, then reloads so the
                    // page can ask for the position again. Deny refuses without keeping it.
                    callback.invoke(origin, true, true);
                    webView.reload();
                }
            };
            OnClickListener cancelListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    callback.invoke(origin, false, false);
                }
            };
            dialog = Dialogs.Alert(Browser.this, "提示", origin + " 要使用您的位置，允许吗?", new String[] { "允许", "拒绝" }, new OnClickListener[] { okListener, cancelListener });
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * The three openFileChooser overloads match the signatures that older WebView versions
         * call for a file input. Each one stores the callback and opens a chooser under
         * FILECHOOSER_RESULTCODE; the two-argument form accepts any type, the others images only.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Browser.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            Browser.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Browser.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                // At 100 the page reports through the bridge whether the element zl_ios_sns is
                // absent: true shows the top bar and false hides it.
                String u = "javascript:window.Mobile.showSource(document.getElementById('zl_ios_sns')==null);";
                view.loadUrl(u);
            }
            if (isIn) {
                // Below 75 the bar is shown and from 75 up it is hidden, e.g. 40 shows it and 80
                // hides it.
                if (newProgress < 75) {
                    if (pb != null && pb.getVisibility() == View.GONE) {
                        pb.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (pb != null && pb.getVisibility() == View.VISIBLE) {
                        pb.setVisibility(View.GONE);
                    }
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rl_web.setVisibility(View.INVISIBLE);
            // Only one fullscreen view at a time: a second request is refused at once through its
            // own callback.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                video_fullView.addView(view);
                xCustomView = view;
                xCustomViewCallback = callback;
                video_fullView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Reverses onShowCustomView: portrait again, the fullscreen view removed and its reference
         * cleared, the page shown, and the WebView told the view is gone. Does nothing when no
         * view is showing.
         */
        @Override
        public void onHideCustomView() {
            if (xCustomView == null)
                return;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomView.setVisibility(View.GONE);
            video_fullView.removeView(xCustomView);
            xCustomView = null;
            video_fullView.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();
            rl_web.setVisibility(View.VISIBLE);
        }

        /**
         * Inflated on first request and reused after that.
         */
        public View getVideoLoadingProgressView() {
            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(Browser.this);
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }
    }

    /**
     * Shares the platform class name, so new WebViewClient() inside Browser means this subclass;
     * the ad page names the platform class in full.
     */
    class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Network images are blocked while a page loads and unblocked in onPageFinished, so
            // text shows first.
            super.onPageStarted(view, url, favicon);
            settings.setBlockNetworkImage(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;

            String format = "http://([a-z0-9]+).zhulong.com($|.*|/?.*)";
            String format_ = "http://zlw.so($|.*)";
            boolean flag = url.matches(format_);
            boolean flag_ = url.matches(format);
            if (flag || flag_ || url.contains("zlw://") || url.indexOf("tel:") == 0) {
                ret = true;
                if (url.startsWith("zlw://")) {
                    // Tests run in order and the first match wins. Any zlw link containing setting
                    // or share goes to those two branches before the path checks, and works/m_edit
                    // is tested before the shorter works prefix that also matches it. A zlw link
                    // matching none still returns true and does nothing.
                    if (url.contains("setting")) {// 跳转到设置界面
                        Intent intent = new Intent(Browser.this, Setting.class);
                        startActivity(intent);
                    } else if (url.contains("share")) {
                        share(url);
                    } else if (url.startsWith("zlw://pic")) {
                        int index = url.lastIndexOf("=");
                        albumId = url.substring(index + 1, url.length());
                        Intent intent = new Intent(Browser.this, PublishPhoto.class);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_PHOTO);
                    } else if (url.startsWith("zlw://blog.dranemex.com/m_add")) {
                        Intent intent = new Intent(Browser.this, PublishBlog.class);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_BLOG);
                    } else if (url.startsWith("zlw://blog.dranemex.com/m_edit")) {
                        Intent intent = new Intent(Browser.this, EditBlog.class);
                        // The id is the text after the first '=' of the query, e.g. ?id=15 gives
                        // 15; worksid, gid, tid and pid below are taken the same way.
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String id = data.split("=")[1];
                        intent.putExtra("blogid", id);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_BLOG);
                    } else if (url.startsWith("zlw://t.dranemex.com/m_add")) {
                        Intent intent = new Intent(Browser.this, PublishWeibo.class);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_WEIBO);
                    } else if (url.startsWith("zlw://t.dranemex.com/works/m_edit")) {// 编辑文件
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String worksid = data.split("=")[1];
                        Intent intent = new Intent(Browser.this, EditWork.class);
                        intent.putExtra("worksid", worksid);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_WORK);
                    } else if (url.startsWith("zlw://t.dranemex.com/works")) {
                        Intent intent = new Intent(Browser.this, PublishWorkChoice.class);
                        Browser.this.startActivityForResult(intent, ActivityRequestCode.REQUEST_PUBLISH_WORK);

                    } else if (url.startsWith("zlw://addtopic")) {// 发帖
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String gid = data.split("=")[1];
                        Intent intent = new Intent(Browser.this, PublishPost.class);
                        intent.putExtra("gid", gid);
                        Browser.this.startActivity(intent);
                    } else if (url.startsWith("zlw://m_editthread")) {// 编辑帖子
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String tid = data.split("=")[1];
                        Intent intent = new Intent(Browser.this, EditPost.class);
                        intent.putExtra("tid", tid);
                        Browser.this.startActivity(intent);
                    } else if (url.startsWith("zlw://m_addreply")) {// 回复帖子
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String tid = data.split("=")[1];
                        Intent intent = new Intent(Browser.this, ReplyPost.class);
                        intent.putExtra("tid", tid);
                        Browser.this.startActivity(intent);
                    } else if (url.startsWith("zlw://m_editpost")) {// 编辑回复
                        int index = url.indexOf("?");
                        String data = url.substring(index + 1, url.length());
                        String pid = data.split("=")[1];
                        Intent intent = new Intent(Browser.this, EditReplyPost.class);
                        intent.putExtra("pid", pid);
                        Browser.this.startActivity(intent);
                    }else if (url.startsWith("zlw://testedu.dranemex.com/mobile/part")|| url.startsWith("zlw://testedu.dranemex.com/mobile/play")) {
                        setLetvFromOther(url);
                    }else if(url.startsWith("zlw://phonelink")){
                        Intent intent = new Intent(Browser.this, AddInvitefriend.class);
                        Browser.this.startActivity(intent);
                    }
                    else if(url.startsWith("zlw://back_to_mobile")){
                        Browser.this.finish();
                    }
                } else if (url.indexOf("tel:") == 0) {
                    // tel: links open the dialer with the number filled in and do not place the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else {
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            settings.setBlockNetworkImage(false);
            if (pb != null && pb.getVisibility() == View.VISIBLE){
                pb.setVisibility(View.GONE);
            }
            pullToRefreshWebView.onRefreshComplete();
            if (webView.canGoBack()) {
                bt_back.setEnabled(true);
            } else {
                bt_back.setEnabled(false);
            }
            if (webView.canGoForward()) {
                bt_forward.setEnabled(true);
            } else {
                bt_forward.setEnabled(false);
            }
            String format = "http://([a-z0-9]+).zhulong.com($|.*|/?.*)";
            String format_ = "http://zlw.so($|.*)";
            boolean flag = url.matches(format);
            boolean flag_ = url.matches(format_);

            if (flag || flag_) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(url);

                // Reads the cookie header for the page, e.g. "a=1; ZLID=xyz", splits it on ';' and
                // compares each trimmed name with ZLID.
                if (cookieStr != null && cookieStr.length() != 0) {
                    String[] cookievalues = cookieStr.split(";");
                    boolean isHas = false;
                    for (int j = 0; j < cookievalues.length; j++) {
                        String key = cookievalues[j].split("=")[0].trim();
                        if ("ZLID".equals(key)) {
                            isHas = true;
                        }
                    }
                    // Without ZLID the session counts as lost. User info is reset to just the uid,
                    // change flags are raised, auto-login is turned off, all cookies are cleared,
                    // and Login replaces this activity. Nothing happens when no uid is known.
                    if (!isHas) {
                        if (!isLogin) {
                            Intent intent = new Intent(Browser.this, Login.class);
                            if (ApplicationEx.getInstance().getUserInfo() != null && ApplicationEx.getInstance().getUserInfo().getLoginInfo() != null
                                    && ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid() != null) {
                                String uid = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
                                ApplicationEx.getInstance().setUserInfo(new UserInfo());
                                ApplicationEx.getInstance().getUserInfo().setLoginInfo(new LoginInfo());
                                ApplicationEx.getInstance().getUserInfo().getLoginInfo().setUid(uid);
                                ApplicationEx.getInstance().setHasLoginChange(true);
                                ApplicationEx.getInstance().setHasGidChange(true);
                                SharedPregerencesUtils.putBoolean(Browser.this, "autologin", false);
                                cookieManager.removeAllCookie();
                                isIn = false;
                                isLogin = true;
                                Browser.this.startActivity(intent);
                                finish();
                            }
                        } else {
                            isLogin = false;
                        }
                    }
                }
            } else if (url.contains("open.t.qq.com") || url.contains("ui.ptlogin2.qq.com") || url.contains("ssl.ptlogin2.t.qq.com")) {

            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (webView.canGoBack()) {
                isShow = false;
            }
            if (isShow) {
                showNoBackError();
            } else {
                showError();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled chooser or an empty result still gets an answer, null. The field is then
            // cleared so that the next file input starts fresh.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if(requestCode==ActivityRequestCode.REQUEST_PUBLISH_PHOTO) {
            // 相册
            if (resultCode == Activity.RESULT_OK) {
                // Each page URL is a base URL resource, then "u", the uid and a fixed page name,
                // e.g. uid 42 gives the pic_url value followed by u42/m_pic.html.
                String url = getString(R.string.pic_url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid() + "/m_pic.html";
                initWebView(url);
            }
        } else if(requestCode==ActivityRequestCode.REQUEST_PUBLISH_BLOG){
            if (resultCode == Activity.RESULT_OK) {
                String url = getString(R.string.blog_url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid() + "/m_blog.html";
                initWebView(url);
            }
        }else if(requestCode==ActivityRequestCode.REQUEST_PUBLISH_WORK){// 文件
            if (resultCode == Activity.RESULT_OK) {
                String url = getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid() + "/m_works.html";
                initWebView(url);
            }
        }else if(requestCode==ActivityRequestCode.REQUEST_PUBLISH_WEIBO){// 微博发布成功
            if (resultCode == Activity.RESULT_OK) {
                String url = getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid() + "/m_weibo.html";
                initWebView(url);
            }
        }
    }

    /**
     * True while a fullscreen video view from onShowCustomView is showing.
     */
    public boolean inCustomView() {
        return (xCustomView != null);
    }

    /**
     * Reconfigures the same pull-to-refresh WebView and loads url. Unlike init, it picks the
     * default zoom from screen density, saves passwords and registers the bridge under both Mobile
     * and Doc. It leaves the chrome client as it was.
     */
    private void initWebView(String url) {

        webView = pullToRefreshWebView.getRefreshableView();

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        int i = getResources().getDisplayMetrics().densityDpi;
        settings.setDefaultZoom(ZoomDensity.MEDIUM);
        // Low density gets CLOSE, medium MEDIUM and high FAR; any other density keeps the MEDIUM
        // set just above.
        switch (i) {
        case DisplayMetrics.DENSITY_LOW:
            settings.setDefaultZoom(ZoomDensity.CLOSE);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            settings.setDefaultZoom(ZoomDensity.MEDIUM);
            break;
        case DisplayMetrics.DENSITY_HIGH:
            settings.setDefaultZoom(ZoomDensity.FAR);
            break;
        }
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + "dranemex_sns1.2");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        /*
         * 设置缓存模式 LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据 LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
         * LOAD_NO_CACHE: 不使用缓存，只从网络获取数据. LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
         */
        webView.requestFocus();
        mWebViewLongClickedListener = new WebViewLongClickedListener();
        webView.setOnLongClickListener(mWebViewLongClickedListener);
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        webView.addJavascriptInterface(new JavaScriptinterface(), "Mobile");
        webView.addJavascriptInterface(new JavaScriptinterface(), "Doc");
        pullToRefreshWebView.setOnRefreshListener(this);
        webView.loadUrl(url);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
        pullToRefreshWebView.onRefreshComplete();
        refreshView.getRefreshableView().reload();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
        pullToRefreshWebView.onRefreshComplete();
    }

    /***
     * 接口
     *
     */
    class JavaScriptinterface {

        @JavascriptInterface
        public void call(final String phone) {

            OnClickListener okListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            };
            OnClickListener cancelListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };

            dialog = Dialogs.Alert(Browser.this, "提示", "拨打这个号码吗?", new String[] { "确定", "取消" }, new OnClickListener[] { okListener, cancelListener });
        }

        @JavascriptInterface
        public void showSource(boolean html) {
            if (html) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Any download the page starts is handed to the system as an ACTION_VIEW Intent on its URL and
     * is not saved here.
     */
    class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            // 用默认浏览器打开下载地址：
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    /**
     * Blocking HTTP GET with 5-second connect and read timeouts. BufferedHttpEntity reads the
     * whole body into memory, and a stream over it is returned. Network errors and timeouts
     * propagate as exceptions, so it must run off the main thread, as DownloadPic does.
     */
    public static InputStream URL(String urls) throws Exception {
        HttpGet httpRequest = new HttpGet(urls);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        httpRequest.setParams(httpParams);
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        HttpEntity entity = httpResponse.getEntity();
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        return bufHttpEntity.getContent();
    }

    /**
     * Asks the media scanner to index the file so that it shows up in gallery apps.
     */
    public static void scanPhotos(String filePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Saves one image in the background: it fetches the URL, writes it under a folder on external
     * storage and reports the outcome.
     */
    private class DownloadPic implements Runnable {
        Handler handler;
        String imaURL;
        String fileName;

        DownloadPic(String imgStr, String filename) {
            imaURL = imgStr;
            fileName = filename;
            new Thread(this).start();
        }

        public void run() {
            try {
                InputStream is = URL(imaURL);
                byte[] buffer = new byte[1024];
                // Writes only when external storage is mounted; otherwise the image is fetched but
                // not saved, and no message is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File sdcardPath = Environment.getExternalStorageDirectory();
                    String path = sdcardPath.getAbsolutePath() + File.separator + "com.dranemex.web" + File.separator + fileName;
                    File file = new File(path);
                    file.getParentFile().mkdirs(); // the folder may not exist yet
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream os = new FileOutputStream(file);
                    while (true) {
                        int len = is.read(buffer);
                        // At end of stream, success is reported and the file is passed to the
                        // scanner before the streams are closed.
                        if (len == -1) {
                            showNotification("保存成功");
                            scanPhotos(path, mContext);
                            break;
                        }
                        os.write(buffer, 0, len);
                    }
                    os.close();
                    is.close();
                }
            } catch (Exception e) {
                // Any network or file error reports failure.
                showNotification("保存失败");
            }
        }
    }

    /**
     * Back from the error panel to the page.
     */
    public void hideError() {
        rl_error.setVisibility(View.GONE);
        pullToRefreshWebView.setVisibility(View.VISIBLE);

    }

    /**
     * Error panel with its back button, for when back was not tried or history exists.
     */
    public void showError() {
        pullToRefreshWebView.setVisibility(View.GONE);
        iv_back.setVisibility(View.VISIBLE);
        rl_error.setVisibility(View.VISIBLE);

    }

    /**
     * Error panel without a back button, for when back was pressed with no history.
     */
    public void showNoBackError() {
        pullToRefreshWebView.setVisibility(View.GONE);
        iv_back.setVisibility(View.GONE);

        rl_error.setVisibility(View.VISIBLE);

    }

    /**
     * Copies the asset zl_logo.png to the given path in 1024-byte chunks. Any failure is ignored,
     * so the path the caller passes on may point to no file.
     */
    private void assetsDataToSD(String zl_logoName) {

        try {

            OutputStream myOutput = new FileOutputStream(zl_logoName);

            InputStream myInput = getAssets().open("zl_logo.png");

            byte[] buffer = new byte[1024];

            int length = myInput.read(buffer);

            while (length > 0) {

                myOutput.write(buffer, 0, length);

                length = myInput.read(buffer);

            }

            myOutput.flush();

            myInput.close();

            myOutput.close();

        }

        catch (Exception e)

        {

        }

    }

    /**
     * Returns the external storage root when it is mounted.
     */
    private String getSDCardPath() {

        File sdcardDir = null;

        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (sdcardExist)

        {

            sdcardDir = Environment.getExternalStorageDirectory();

        }

        return sdcardDir.toString();

    }

    /**
     * One listener per share, tied to the platform name it was created with.
     */
    class ShareActionListener implements PlatformActionListener {
        private String name;

        public ShareActionListener(String name) {
            super();
            this.name = name;
        }

        /**
         * True for Sina Weibo, Tencent Weibo, WeChat Moments and QZone; only these get a page
         * reload and a message when a share completes.
         */
        private boolean isWeiBo() {
            if (name.equals(SinaWeibo.NAME) || name.equals(TencentWeibo.NAME) || name.equals(WechatMoments.NAME) || name.equals(QZone.NAME)) {
                return true;
            }

            return false;
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            // Errors are told apart by the exception's simple class name; a missing WeChat client
            // and an unsupported timeline show the same message.
            if ("WechatClientNotExistException".equals(throwable.getClass().getSimpleName())) {
                showNotification(getString(R.string.wechat_client_inavailable));
            } else if ("WechatTimelineNotSupportedException".equals(throwable.getClass().getSimpleName())) {
                showNotification(getString(R.string.wechat_client_inavailable));
            } else if (isWeiBo()) {
                if ("SinaWeibo".equals(platform.getName())) {
                    JSONObject object = null;
                    try {
                        // Sina Weibo errors carry JSON in the message, and status 403 removes the
                        // stored account. A message that is not JSON is printed, and the generic
                        // failure still shows.
                        object = new JSONObject(throwable.getMessage());
                        int code = object.getInt("status");
                        if (code == 403) {
                            platform.removeAccount();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                showNotification("分享失败");
            } else {
                showNotification("分享失败");
            }
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            // 判断成功的平台，并给出提示

            if (isWeiBo()) {
                pullToRefreshWebView.getRefreshableView().reload();
                showNotification("分享成功");
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            if (isWeiBo()) {
                // 取消分享
                showNotification("分享取消");
            } else {
                showNotification("分享取消");
            }
        }
    }

}

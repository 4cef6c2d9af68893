package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.share.Share;
import com.dranemex.web.share.WeChatType;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.Dialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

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

public class OtherBrowser extends BaseActivity implements OnClickListener,
		OnRefreshListener2<WebView> {

	private static final String APP_CACHE_DIRNAME = "/webcache";

	/**
	 * Request code passed to startActivityForResult by openFileChooser and matched in
	 * onActivityResult.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;
	public static final int URL_RESULTCODE = 0;

	/**
	 * Static, so it can be set from outside this instance; onResume reloads the page once when it
	 * is true and then clears it.
	 */
	public static boolean isRefresh = false;

	private RelativeLayout rl_error;
	private String url;
	private PullToRefreshWebView pullToRefreshWebView;
	private WebView webView;
	private WebSettings settings;

	private ProgressBar pb;
	private ImageView iv_back;
	private ImageView iv_refresh;

	/**
	 * Gates the progress-bar toggling in onProgressChanged; it starts true.
	 */
	private boolean isIn = true;

	/**
	 * The image URL from the last image long-press; imgName below is its last path segment, and
	 * the save button reads both.
	 */
	String imgString;
	String imgName;
	private Button bt_back;
	private Button bt_forward;
	private ImageView bt_refresh;
	private ImageView bt_finish;
	
	private View mPopView;
	private PopupWindow mPopupWindow;

	private TextView iv_image_url, iv_image_save, iv_image_cancel;

	private WebViewLongClickedListener mWebViewLongClickedListener;
	private Dialog dialog;

	/**
	 * Set when the back arrow is pressed with no history left; onReceivedError then keeps the
	 * no-back error panel instead of the full one.
	 */
	private boolean isShow = false;

	/**
	 * The page's pending file-input callback. While it is non-null, no new chooser opens;
	 * onActivityResult answers it and clears it.
	 */
	public ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationEx.getInstance().addActivity(this);

		setContentView(R.layout.activity_other_browser);
		// init must run first, because bindEvent and loadUrl use the views and WebView it creates.
		init();
		bindEvent();
		loadUrl();
	}

	/**
	 * Parses the string form of the SDK level; if it is not numeric, the result is 0.
	 */
	public int getPhoneAndroidSDK() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 初始化
	 */
	private void init() {

		// Inflated with no parent; the popup itself sets the size: full width, content height,
		// focusable.
		mPopView = LayoutInflater.from(this).inflate(R.layout.pop_save_photo,
				null);
		iv_image_url = (TextView) mPopView.findViewById(R.id.iv_image_url);
		iv_image_save = (TextView) mPopView.findViewById(R.id.iv_image_save);
		iv_image_cancel = (TextView) mPopView
				.findViewById(R.id.iv_image_cancel);
		mPopupWindow = new PopupWindow(mPopView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		pb = (ProgressBar) findViewById(R.id.pb);
		rl_error = (RelativeLayout) findViewById(R.id.rl_browser_error);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.browser);

		// Empty labels and a null drawable leave the pull header with no text or arrow.
		pullToRefreshWebView.getLoadingLayoutProxy(true, true).setPullLabel("");
		pullToRefreshWebView.getLoadingLayoutProxy(true, true).setReleaseLabel(
				"");
		pullToRefreshWebView.getLoadingLayoutProxy(true, true)
				.setLoadingDrawable(null);// 去掉顶部箭头
		pullToRefreshWebView.getLoadingLayoutProxy(true, true).setRefreshingLabel(
				"");
		pullToRefreshWebView.getLoadingLayoutProxy(true, true).setLastUpdatedLabel("");
		
		// All navigation in this class goes through this inner view, not through the refresh
		// wrapper.
		webView = pullToRefreshWebView.getRefreshableView();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		
		// Maps screen density to zoom. For example, DENSITY_HIGH gives FAR; a density with no case
		// here, such as xhdpi, keeps MEDIUM.
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		settings.setDefaultZoom(zoomDensity);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setGeolocationEnabled(true);
		settings
				.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

		settings.setLoadsImagesAutomatically(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(true);

		// The suffix is appended with no separator, so pages see the stock agent string
		// immediately followed by it.
		settings.setUserAgentString(settings.getUserAgentString()
				+ "dranemex_sns1.1");

		// Page loads skip the HTTP cache and always fetch from the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.requestFocus();

		mWebViewLongClickedListener = new WebViewLongClickedListener();
		webView.setOnLongClickListener(mWebViewLongClickedListener);

		webView.setWebViewClient(new WebViewClient());

		webView.setWebChromeClient(new MyWebChromeClient());

		webView.setDownloadListener(new MyWebViewDownLoadListener());

		// Page scripts reach this object as window.Mobile. On API 17 and later, only methods
		// marked @JavascriptInterface are callable, which here means only call.
		webView.addJavascriptInterface(new JavaScriptinterface(), "Mobile");

		pullToRefreshWebView.setOnRefreshListener(this);

		// 控制
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_forward = (Button) findViewById(R.id.bt_forward);
		bt_finish = (ImageView) findViewById(R.id.bt_finish);
		bt_refresh = (ImageView) findViewById(R.id.bt_refresh);

		bt_back.setOnClickListener(this);
		bt_forward.setOnClickListener(this);
		bt_finish.setOnClickListener(this);
		bt_refresh.setOnClickListener(this);

	}

	/**
	 * 绑定事件
	 */
	private void bindEvent() {
		// The bottom bar buttons get their listeners in init; these are the error-panel and popup
		// controls.
		iv_back.setOnClickListener(this);
		iv_refresh.setOnClickListener(this);
		iv_image_save.setOnClickListener(this);
		iv_image_cancel.setOnClickListener(this);
	}

	/**
	 * 加载url
	 */
	private void loadUrl() {
		// Without the extra, nothing is loaded and the WebView stays blank.
		url = getIntent().getStringExtra("url");

		if (url != null) {
			synCookies(this, url);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);

		if (isRefresh) {
			pullToRefreshWebView.getRefreshableView().reload();
			isRefresh = false;
		}

	}

	@Override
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
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.browser_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/***
	 * 同步初始化
	 */
	public static void synCookies(Context context, String url) {
		// Cookies from the user info are written one at a time as "name=value; domain=d" against
		// the given url, with a sync after each. For example, a cookie sid=abc with domain .h.com
		// becomes "sid=abc; domain=.h.com". A null list removes session cookies first; an empty
		// list changes nothing.
		List<Cookie> cookies = ApplicationEx.getInstance().getUserInfo()
				.getCookies();
		// createInstance must come before CookieSyncManager.getInstance(), which throws
		// IllegalStateException otherwise.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (ApplicationEx.getInstance().getUserInfo().getCookies() == null) {
			cookieManager.removeSessionCookie();
		}
		if (cookies != null && !cookies.isEmpty()) {
			for (Cookie cookie : cookies) {
				String cookieString = cookie.getName() + "="
						+ cookie.getValue() + "; domain=" + cookie.getDomain();
				cookieManager.setCookie(url, cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With history, this goes back and hides the error panel. Without history, it shows the
		// panel with no back arrow and sets isShow so later load errors keep that variant.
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
		// Hides the panel right away; if the reload fails again, onReceivedError shows it again.
		case R.id.iv_refresh:
			webView.reload();
			hideError();
			break;
		// onPageFinished keeps these two buttons enabled only when back or forward history exists.
		case R.id.bt_back:
			webView.goBack();
			break;
		case R.id.bt_forward:
			webView.goForward();
			break;
		case R.id.bt_refresh:
			webView.reload();
			break;
		case R.id.bt_finish:
			finish();
			break;
		// The DownloadPic constructor starts its own thread, so creating it is enough to begin the
		// save.
		case R.id.iv_image_save:
			new DownloadPic(imgString, imgName);
			mPopupWindow.dismiss();
			break;
		case R.id.iv_image_cancel:
			mPopupWindow.dismiss();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		switch (keyCode) {
		// Back steps through page history and finishes only when none is left; the key is always
		// consumed.
		case KeyEvent.KEYCODE_BACK:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			consume = true;
			break;
		default:
			consume = super.onKeyDown(keyCode, event);
			break;
		}
		return consume;
	}

	/**
	 * 分享
	 * 
	 * @param url
	 *            返回分享的url
	 */
	public void share(String url) {
		int temp = url.indexOf("?");
		String action = url.substring(0, temp);
		String str_temp = url.substring(temp + 1, url.length());
		String share_type = ""; // 分享类型
		String title = ""; // 标题
		String share_url = ""; // 链接
		String pic_url = ""; // 图片
		String p[] = str_temp.split("&");
		share_type = p[0].split("=")[1];
		String key[] = p[1].split("=");
		// If the second key is not title, it is taken as the image. "img=" with nothing after it
		// splits to one element, so pic_url stays empty.
		if ("title".equals(key[0])) {
			title = p[1].split("=")[1];
		} else {
			if (key != null && key.length > 1)
				pic_url = p[1].split("=")[1];
		}
		key = p[2].split("=");
		if ("img".equals(key[0])) {
			if (key != null && key.length > 1)
				pic_url = p[2].split("=")[1];
		} else {
			// Here a title key with an empty value throws on [1], and the caller catches it.
			title = p[2].split("=")[1];
		}
		// Only the title is URL-decoded; the link and image URL are used exactly as they appear.
		title = URLDecoder.decode(title);
		share_url = p[3].split("=")[1];
		// Clearing the picture sends these URLs down the no-image branches below.
		if (pic_url.endsWith(".gif") || pic_url.endsWith(".rar")) {
			pic_url = "";
		}

		// The bundled logo bitmap is used only by the WeChat no-image branches; localpath is used
		// only by the QZone shares.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.zl_logo);
		String localpath = Environment.getExternalStorageDirectory()
				+ File.separator + getPackageName() + File.separator
				+ "zl_logo.png";
		// 1 QZone, 2 QQ, 3 WechatMoments, 4 Wechat, 5 SinaWeibo; any other number does nothing,
		// and non-numeric text throws to the caller.
		switch (Integer.parseInt(share_type)) {
		case 1:
			// With no image, the link is appended to the title text so it still appears in the
			// post.
			if ("".equals(pic_url)) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.zl_logo);

				Share.QZoneShare(OtherBrowser.this, "分享", title + share_url,
						share_url, pic_url, localpath, new ShareActionListener(
								QZone.NAME));

			} else {

				Share.QZoneShare(OtherBrowser.this, "分享", title, share_url,
						pic_url, localpath, new ShareActionListener(QZone.NAME));
			}
			break;
		case 2:
			if ("".equals(pic_url)) {
				Share.QQShare(OtherBrowser.this, "分享", title + share_url,
						share_url, null, null, new ShareActionListener(QQ.NAME));

			} else {

				Share.QQShare(OtherBrowser.this, "分享", title, share_url, null,
						pic_url, new ShareActionListener(QQ.NAME));
			}
			break;
		case 3:
			if ("".equals(pic_url)) {
				Share.WeChatMomentShare(mContext, new ShareActionListener(
						WechatMoments.NAME), WeChatType.BITMAP_PAGE, "分享",
						title, null, null, share_url, bmp, share_url);
			} else {
				Share.WeChatMomentShare(OtherBrowser.this,
						new ShareActionListener(WechatMoments.NAME),
						WeChatType.URL_PAGE, "分享", title, null, null, pic_url,
						null, share_url);
			}
			break;
		case 4:
			if ("".equals(pic_url)) {
				Share.WeChatShare(mContext,
						new ShareActionListener(Wechat.NAME),
						WeChatType.BITMAP_PAGE, "分享", title, null, null,
						share_url, null, bmp);
			} else {
				Share.WeChatShare(OtherBrowser.this, new ShareActionListener(
						Wechat.NAME), WeChatType.URL_PAGE, "分享", title, null,
						pic_url, share_url, null, null);
			}
			break;
		case 5:
			// Text is the title, two spaces, then the link; any image is ignored.
			Share.SinaWeiboShare(OtherBrowser.this, title + "  " + share_url,
					null, null, new ShareActionListener(SinaWeibo.NAME));
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// With no pending callback, the page is just reloaded. A cancelled or empty result hands
		// null to the page so its file input is released, and clearing the field lets the next
		// chooser open.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				webView.reload();
				return;
			}

			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	class WebViewClient extends android.webkit.WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consume = true;
			if (url.contains("zlw://")) {
				if (url.startsWith("zlw://")) {
					if (url.contains("setting")) {
						Intent intent = new Intent(OtherBrowser.this,
								Setting.class);
						startActivity(intent);
					} else if (url.contains("share")) {
						try {
							share(url);
						} catch (Exception e) { // a link without all four of type, title/img, img/title and url
							e.printStackTrace();
						}
					} else if (url.startsWith("zlw://pic")) {
						Intent intent = new Intent(OtherBrowser.this,
								PublishPhoto.class);
						startActivity(intent);
					} else if (url.startsWith("zlw://blog")) {
						Intent intent = new Intent(OtherBrowser.this,
								PublishBlog.class);
						startActivity(intent);
					} else if (url.startsWith("zlw://t.dranemex.com/m_add")) {
						Intent intent = new Intent(OtherBrowser.this,
								PublishWeibo.class);
						startActivity(intent);
					}else if (url.startsWith("zlw://t.dranemex.com/works")) {
						Intent intent = new Intent(OtherBrowser.this,
								PublishWorkChoice.class);
						startActivity(intent);
					} else if (url.startsWith("zlw://addtopic")) {
						// 打开发帖页面
						int temp = url.indexOf("?");
						String group = url.substring(temp + 1, url.length())
								.split("=")[1];

						Intent intent = new Intent(OtherBrowser.this,
								PublishPost.class);
						intent.putExtra("gid", group);
						startActivity(intent);
					} else if (url.startsWith("zlw://m_addreply")) {
						// 公共帖子回复
						int temp = url.indexOf("?");
						String tid = url.substring(temp + 1, url.length())
								.split("=")[1];

						Intent intent = new Intent(OtherBrowser.this,
								ReplyPost.class);
						intent.putExtra("tid", tid);
						startActivity(intent);
					}
				} else {
					consume = false;
				}
			} else {
				consume = false;
			}
			return consume;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends any pull-refresh animation, then matches the bottom buttons to the current back
			// and forward history.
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
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// When history exists, isShow is reset so the full panel with its back arrow appears;
			// otherwise the variant chosen by the last back-arrow press stays.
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

	/**
	 * call(phone) asks for confirmation; the OK button dismisses the dialog and starts ACTION_CALL
	 * on "tel:" plus the number. That action dials directly and needs the CALL_PHONE permission.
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
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					startActivity(i);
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
			
			// Stored in a field so both button listeners can dismiss the same dialog.
			dialog = Dialogs.Alert(OtherBrowser.this, "提示", "拨打这个号码吗?", new String[]{"确定", "取消"}, new OnClickListener[]{okListener, cancelListener});
		}

		public void getMore() {
		}

	}

	private class MyWebChromeClient extends WebChromeClient {

		@JavascriptInterface
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			// Only one chooser can be open at a time. A request that arrives while one is pending
			// is ignored, and its uploadMsg never gets an answer.
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i, "file Browser"),
						FILECHOOSER_RESULTCODE);
			}
		}

		@JavascriptInterface
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			openFileChooser(uploadMsg, acceptType, "");
		}

		@JavascriptInterface
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			if (mUploadMessage == null) {
				openFileChooser(uploadMsg, "", "");
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar shows below 75% and hides at 75% or more. For example, 60 shows it and 80
			// hides it; it only changes when its visibility has to flip.
			if (isIn) {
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
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
		// The pull indicator is released at once instead of waiting for the page to finish
		// loading.
		pullToRefreshWebView.onRefreshComplete();
		refreshView.getRefreshableView().reload();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
		pullToRefreshWebView.onRefreshComplete();
	}

	// URL下载
	public static InputStream URL(String strURL) throws Exception {
		HttpGet httpRequest = new HttpGet(strURL);
		// 取得默认的HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		httpRequest.setParams(httpParams);

		// 取得HttpResponse
		HttpResponse httpResponse = httpclient.execute(httpRequest);
		HttpEntity httpEntity = httpResponse.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
		return bufHttpEntity.getContent();

	}

	private class DownloadPic implements Runnable {
		String imaURL;
		String fileName;

		DownloadPic(String imaURL, String fileName) {
			this.imaURL = imaURL;
			this.fileName = fileName;
			new Thread(this).start();
		}

		@Override
		public void run() {

			InputStream is;
			try {
				is = URL(imaURL);

				// Copies in 1024-byte chunks. If external storage is not mounted, nothing is
				// written and no notification is shown.
				byte[] bs = new byte[1024];
				int len = 0;
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File sdcardPath = Environment.getExternalStorageDirectory();

					// The file goes to <external root>/com.dranemex.web/<imgName>, for example
					// .../com.dranemex.web/cat.jpg; an existing file with that name is
					// overwritten.
					String dirPath = sdcardPath.getAbsolutePath()
							+ File.separator + "com.dranemex.web";

					String imgPath = dirPath + File.separator
							+ this.fileName;
					File file = new File(imgPath);
					file.getParentFile().mkdirs(); // the folder may not exist yet
					if (!file.exists()) {
						file.createNewFile();
					}
					FileOutputStream os = new FileOutputStream(file);
					while ((len = is.read(bs)) != -1) {
						os.write(bs, 0, len);
					}
					showNotification("保存成功");
					// The media scan broadcast lets gallery apps see the new file.
					scanPhotos(imgPath, mContext);
					os.close();
					is.close();
				}
			} catch (Exception e) {
				showNotification("保存失败");
			}
		}

	}

	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE for a single file URI so the media store indexes it.
	 */
	public static void scanPhotos(String filePath, Context context) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setData(uri);
		context.sendBroadcast(intent);
	}

	/**
	 * 隐藏异常
	 */
	public void hideError() {
		rl_error.setVisibility(View.GONE);
		pullToRefreshWebView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示异常
	 */
	public void showError() {
		// Differs from showNoBackError only in that the back arrow stays visible.
		pullToRefreshWebView.setVisibility(View.GONE);
		iv_back.setVisibility(View.VISIBLE);
		rl_error.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示返回
	 */
	public void showNoBackError() {
		pullToRefreshWebView.setVisibility(View.GONE);
		iv_back.setVisibility(View.GONE);
		rl_error.setVisibility(View.VISIBLE);
	}

	private class WebViewLongClickedListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			// Null or unknown hit results return false so default long-press handling runs; every
			// other type, text fields included, consumes the event.
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if (null == result)
				return false;
			int type = result.getType();
			if (type == WebView.HitTestResult.UNKNOWN_TYPE)
				return false;

			if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
				// 输入框不弹出保存图片
			} else if ((type == WebView.HitTestResult.IMAGE_TYPE)
					|| (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
				imgString = result.getExtra();

				iv_image_url.setText(imgString);
				String[] s = imgString.split("/");
				imgName = s[s.length - 1];

				mPopupWindow.setBackgroundDrawable(new ColorDrawable(
						Color.parseColor("#b0000000")));
				mPopupWindow.showAtLocation(pullToRefreshWebView,
						Gravity.BOTTOM, 0, 0);
				mPopupWindow.setAnimationStyle(R.style.app_pop);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.setFocusable(true);
				mPopupWindow.update();
			}
			return true;
		}
	}

	// webview下载监听器
	class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Hands the URL to whatever activity handles ACTION_VIEW; the app itself downloads
			// nothing here.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Shows share result notices; isWeiBo is true for SinaWeibo, TencentWeibo, WechatMoments and
	 * QZone.
	 */
	class ShareActionListener implements PlatformActionListener {

		private String name;

		public ShareActionListener(String name) {
			this.name = name;
		}

		private boolean isWeiBo() {
			boolean isWeiBo = false;
			if (name.equals(SinaWeibo.NAME) || name.equals(TencentWeibo.NAME)
					|| name.equals(WechatMoments.NAME)
					|| name.equals(QZone.NAME)) {
				isWeiBo = true;
			}
			return isWeiBo;
		}

		@Override
		public void onCancel(Platform platform, int action) {
			if (isWeiBo()) {
				showNotification("分享取消");
			} else {
				showNotification("分享取消");
			}

		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			// Only those four platforms get a success notice; QQ and Wechat successes are silent,
			// while cancel and error notices appear for every platform.
			if (isWeiBo()) {
				showNotification("分享成功");
			}
		}

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			if (isWeiBo()) {
				showNotification("分享失败");
			} else {
				showNotification("分享失败");
			}

		}

	}
}

/*
 * Runs the launch screen: it records device, network and user-agent details into the shared
 * ApplicationEx state, shows a cached splash advertisement when its stored time window covers now,
 * and refreshes the ad data from the server for later launches. In parallel it either waits a
 * fixed delay or logs in again with the stored credentials, fetching the user header before
 * routing on. startMain is the single exit: it opens Browser when ApplicationEx reports a login,
 * otherwise Login, and finishes this activity. Login timing uses loginTime set in onStart so the
 * screen stays up at least LOADINGTIME milliseconds.
 */
package com.dranemex.web.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.dranemex.regist.guide.guide;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.AdSplash;
import com.dranemex.web.entity.Device;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.entity.PersonHeader;
import com.dranemex.web.entity.UserInfo;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.manager.NetStateManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.util.DesUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.ImageUtils;
import com.dranemex.web.util.LogUtil;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.dranemex.web.util.TimeUtil;
import com.dranemex.web.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Milliseconds; used as the fixed wait when no auto-login happens and as the minimum elapsed
     * time after a login request starts.
     */
    private static final int LOADINGTIME = 2000;  //延时  2000 
    /**
     * Created while the activity is constructed on the main thread, so the delayed startMain
     * runnables posted here run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when the login request starts; getHeader subtracts it from the current time to work out
     * how much of the minimum wait is left.
     */
    private long loginTime = 0;
    /**
     * Holds the auto-login error dialog so its own listeners and the setOnline failure path can
     * dismiss it.
     */
    private Dialog dialog;
    ArrayList<Integer> dialogIds = new ArrayList<Integer>();
    private ImageView adImageView;
    String adImagePath;
    /**
     * Shared by initAd, the ad click listener and the getAdData callback, so a click after the
     * server reply uses the freshly received jump_url.
     */
    AdSplash adSplash = new AdSplash();
    private Boolean isFirstIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Keeps the launch intent in a static field of Browser so that activity can read it later.
        Browser.letvIntent = getIntent();
        // Registers the dialog layout ids before init, because init can start the login path,
        // which may show dialogs.
        setDialog();
        ApplicationEx.getInstance().addActivity(this);
        // init runs before initAd; it fills the app-wide device info and starts auto-login.
        init();
        initAd();
        LogUtil.setDebugAll(true);
    }

    private void setDialog() {
        // Ids are added in a fixed order: layout, title, message, ok, cancel; Dialogs receives
        // them as one list.
        dialogIds.add(R.layout.dialog_r_okcancel);
        dialogIds.add(R.id.dialog_title);
        dialogIds.add(R.id.dialog_message);
        dialogIds.add(R.id.ok);
        dialogIds.add(R.id.cancel);
        Dialogs.setDialogLayoutId(dialogIds);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen, for example after the ad opened Browser, goes straight to
        // the next screen and finishes instead of showing the splash again.
        startMain();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void init() {

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        Device device = new Device();

        Display display = getWindowManager().getDefaultDisplay();

        // Width and height come from the default display in pixels at launch time.
        device.setScreenWidth(display.getWidth());
        device.setScreenHeight(display.getHeight());
        device.setDevices(Build.MODEL);
        device.setSystem("android," + Build.VERSION.RELEASE);
        device.setVersion(getAppVersionName());
        device.setDeviceId(telephonyManager.getDeviceId());

        ApplicationEx.getInstance().getAppInfo().setDevice(device);
        ApplicationEx.getInstance().getAppInfo().setUser_agent(getUserAgent());
        ApplicationEx.getInstance().getAppInfo().setIp(NetStateManager.getLocalIpAddress());
        // Cache directory is built as external storage root, then package name, then a cache
        // folder, always ending with a separator.
        ApplicationEx.getInstance().getAppInfo()
                .setCachePath(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName() + File.separator + "cache"
                        + File.separator);
        // Marks the shared app info as filled, after every field above has been set.
        ApplicationEx.getInstance().setHasInit(true);
        autoLogin();
        firstInshortCutToDesktop();
    }

    private void initAd() {
        // Points to a file under the SD card path and package folder; getAdData writes a
        // downloaded image here and this method reads it back.
        adImagePath = Utils.getSDCardPath() + File.separator + getPackageName() + File.separator + "adImage.png";
        adImageView = (ImageView) findViewById(R.id.welcome);
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ad's jump URL in Browser, with kind true marking it as an ad jump; the
                // listener only fires while the view is enabled.
                Intent intent = new Intent(Splash.this, Browser.class);
                intent.putExtra("urlAd", adSplash.getJump_url());
                intent.putExtra("kind", true);//广告页面的跳转
                startActivity(intent);
            }
        });
        // The flag is true only after an earlier successful ad fetch and false once the ad expired
        // or the server reported an error.
        boolean isAdNotPast = SharedPregerencesUtils.getBoolean(this, "isAdNotPast", false);
        // An empty stored password means no saved login; in that case the ad is made unclickable
        // below.
        String userString = SharedPregerencesUtils.getString(this, "login_password", "");

        if (isAdNotPast) {
            String info_url = SharedPregerencesUtils.getString(this, "info_url", "");
            String jump_url = SharedPregerencesUtils.getString(this, "jump_url", "");
            long start_time = SharedPregerencesUtils.getLong(this, "start_time", 0);
            long end_time = SharedPregerencesUtils.getLong(this, "end_time", 0);
            adSplash.setInfo_url(info_url);
            adSplash.setJump_url(jump_url);
            adSplash.setStart_time(start_time);
            adSplash.setEnd_time(end_time);

            // Enabling and then disabling are checked in this order, so a missing login wins over
            // a present jump URL.
            if (!"".equals(adSplash.getJump_url())) {
                adImageView.setEnabled(true);
            }
            if ("".equals(userString)) {
                adImageView.setEnabled(false);
            }
            try {
                // The image is used only if the size check passes; otherwise the layout's default
                // image stays.
                if (Utils.getFileSize("adImage.png") > 1024) {
                    long currentTime = TimeUtil.getCurrentTime();
                    // Expired ad: the flag is cleared and the default drawable shown. An ad whose
                    // start time is still in the future is neither cleared nor shown.
                    if (currentTime > adSplash.getEnd_time()) {
                        SharedPregerencesUtils.putBoolean(this, "isAdNotPast", false);
                        adImageView.setImageResource(R.drawable.five);
                        adImageView.setEnabled(false);
                    } else if ((adSplash.getStart_time() < currentTime) && (currentTime < adSplash.getEnd_time())) {

                        // The screen size is passed as metrics so the bitmap can be decoded to fit
                        // the display.
                        DisplayMetrics metrics = new DisplayMetrics();
                        Display display = getWindowManager().getDefaultDisplay();
                        metrics.widthPixels = display.getWidth();
                        metrics.heightPixels = display.getHeight();

                        Bitmap bitmap = ImageUtils.decodeBitmapFromFile(adImagePath, metrics);
                        adImageView.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            adImageView.setEnabled(false);
        }
        // The fetch always runs, whether or not a cached ad was shown, so the stored data is
        // refreshed for the next launch.
        getAdData();
    }

    private void getAdData() {
        Parameters param = new Parameters();
        param.add("name", "android_01");
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String response) {
                try {
                    // On errNo 0 the first element of the result array carries the ad; fields are
                    // copied into adSplash before being compared and saved.
                    JSONObject object = new JSONObject(response);
                    int errorCode = object.optInt("errNo");
                    if (errorCode == 0) {
                        JSONObject jsonObject = object.optJSONArray("result").optJSONObject(0);
                        adSplash.setInfo_url(jsonObject.optString("info_url"));
                        adSplash.setJump_url(jsonObject.optString("jump_url"));
                        adSplash.setStart_time(jsonObject.optLong("start_time"));
                        adSplash.setEnd_time(jsonObject.optLong("end_time"));

                        String oldImageUrl = SharedPregerencesUtils.getString(Splash.this, "info_url", "");

                        // The image is downloaded only when its URL changed, for example from an
                        // empty stored URL on the first run to a real one. The comparison reads
                        // the old value before the new one is saved below.
                        if (!oldImageUrl.equals(adSplash.getInfo_url())) {// 广告图片地址有变化时，先下载图片
                            ImageUtils.saveJPGEFromUrl(adSplash.getInfo_url(), adImagePath);
                        }
                        SharedPregerencesUtils.putString(Splash.this, "info_url", adSplash.getInfo_url());
                        SharedPregerencesUtils.putString(Splash.this, "jump_url", adSplash.getJump_url());
                        SharedPregerencesUtils.putLong(Splash.this, "start_time", adSplash.getStart_time());
                        SharedPregerencesUtils.putLong(Splash.this, "end_time", adSplash.getEnd_time());
                        // Saving the flag as true lets the next initAd load these values back from
                        // preferences.
                        SharedPregerencesUtils.putBoolean(Splash.this, "isAdNotPast", true);

                    } else {
                        SharedPregerencesUtils.putBoolean(Splash.this, "isAdNotPast", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                // A network failure replaces whatever is shown with the default drawable.
                adImageView.setImageResource(R.drawable.five);

            }
        };
        HttpTaskManager.getInstance().httpGet(getString(R.string.url_ad), "getAdvertising", param, RequestType.BOTH, listener);
    }

    @Override
    public void onBackPressed() {
    }

    private void autoLogin() {
        // The default of "-1" marks a credential that was never saved.
        String name = SharedPregerencesUtils.getString(this, "login_name", "-1");
        String password = SharedPregerencesUtils.getString(this, "login_password", "-1");
        boolean autologin = SharedPregerencesUtils.getBoolean(this, "autologin", false);

        // Without auto-login or with either credential missing, the splash just waits LOADINGTIME
        // and then routes; startMain sends the user to Login unless a login is already recorded.
        if (!autologin || name.equals("-1") || password.equals("-1")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMain();
                }
            }, LOADINGTIME);// 设置启动等待时间

        } else {
            try {
                // Stored credentials are encrypted; they are decrypted before login, and a
                // decryption failure is caught and printed.
                DesUtils des = new DesUtils();
                name = des.decrypt(name);
                password = des.decrypt(password);
                login(name, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void startMain() {
        // The Browser URL is the base url string plus "u" and the uid, e.g. uid 42 gives base +
        // "u42".
        if (ApplicationEx.getInstance().isLogin()) {
            Intent intent = new Intent();
            intent.setClass(Splash.this, Browser.class);
            String url = getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
            intent.putExtra("url", url);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        }
        // The splash is finished on both routes so it is not left in the back stack.
        finish();
    }

    public void login(final String loginName, final String loginPwd) {

        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                // Records the start of the request; this is the reference point for the minimum
                // splash duration.
                loginTime = System.currentTimeMillis();
            }

            @Override
            public void onComplete(String response) {
                try {

                    JSONObject object = new JSONObject(response);
                    int errorCode = object.optInt("errNo");

                    //获取登陆成功后的用户信息
                    if (errorCode == 0) {
                        JSONObject result = object.optJSONObject("result");
                        String uid = result.optString("uid");
                        String zlid = result.optString("zlid");
                        String is_crop = result.optString("is_crop");
                        String username = result.optString("username");
                        // A successful login marks the app as no longer first-run.
                        SharedPregerencesUtils.putBoolean(Splash.this, "isFirstIn", false);
                        LoginInfo loginInfo = new LoginInfo();
                        loginInfo.setLogin_name(loginName);
                        loginInfo.setLogin_password(loginPwd);
                        loginInfo.setIs_crop(is_crop);
                        loginInfo.setUid(uid);
                        loginInfo.setZlid(zlid);
                        loginInfo.setUsername(username);
                        // 更新登录日志
                        setOnline(uid);
                        // 获取登录头像信息
                        getHeader(loginInfo);

                    } else {
                        // A non-zero errNo shows the retry-or-exit dialog instead of routing on.
                        autoLoginError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                // On network failure Login is opened without finishing this activity; onRestart
                // would route again if the user comes back.
                Intent intent = new Intent(Splash.this, Login.class);
                startActivity(intent);
            }

        };
        Parameters param = new Parameters();
        param.add("loginName", loginName);
        param.add("passwd", loginPwd);
        // Empty cookie, session and seccode values are sent as fields along with the credentials.
        param.add("cookieday", "");
        param.add("fromUrl", "android");
        param.add("ZLSessionID", "");
        param.add("seccode", "");

        // Sent as a POST to the passport user API with the app id and a signing key string, as a
        // SINGER request.
        HttpTaskManager.getInstance().httpPost(getString(R.string.passport_openapi_user), "userLoginAuth", getString(R.string.appid), param, RequestType.SINGER, getString(R.string.secrectKey_passport), listener);
    }

    public void setOnline(String uid) {
        Parameters parameters = new Parameters();
        parameters.add("uid", uid);
        HttpTaskManager.getInstance().httpGet(getString(R.string.passport_openapi_user), "setUserOnline", parameters, RequestType.SINGER, new ResponseListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                // Dismisses any open auto-login dialog before showing the network warning, so two
                // dialogs do not stack.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Dialogs.alertInfo(Splash.this, "提示", "网络异常");
            }

            @Override
            public void onComplete(String response) {

            }
        });
    }

    public void getHeader(final LoginInfo loginInfo) {
        Parameters parameters = new Parameters();
        // The same uid is sent as both zuid and uid.
        parameters.add("zuid", loginInfo.getUid());
        parameters.add("uid", loginInfo.getUid());

        HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API, "getUserHeaderForMobile", getString(R.string.appid), parameters, RequestType.SINGER,
                new ResponseListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                Dialogs.alertInfo(Splash.this, "提示", "网络异常");
            }

            @Override
            public void onComplete(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // getString throws when errNo is absent; that case ends in the catch below
                    // without routing on.
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        JSONObject json_header = jsonObj.getJSONObject("result");
                        if (json_header != null) {
                            PersonHeader ph = new PersonHeader();
                            ph.setAvatar(json_header.optString("avatar"));
                            ph.setCity(json_header.optString("city"));
                            ph.setFansnum(json_header.optString("fansnum"));
                            ph.setFriendnum(json_header.optString("friendnum"));
                            ph.setGender(json_header.optString("gender"));
                            ph.setIdolnum(json_header.optString("idolnum"));
                            ph.setIs_sina(json_header.optString("is_sina"));
                            ph.setIs_tx(json_header.optString("is_tx"));
                            ph.setProvince(json_header.optString("province"));
                            ph.setSina_utime(json_header.optString("sina_utime"));
                            ph.setSpecialty(json_header.optString("specialty"));
                            ph.setSpecialty_id(json_header.optString("specialty_id"));
                            ph.setStar(json_header.optString("star"));
                            ph.setTag(json_header.optString("tag"));
                            ph.setUid(json_header.optString("uid"));
                            ph.setUsername(json_header.optString("username"));
                            ph.setWeibonum(json_header.optString("weibonum"));
                            ph.setCoin(json_header.optInt("coin"));
                            ph.setIs_sign(json_header.optInt("is_sign"));
                            ph.setIs_vip(json_header.optString("is_vip"));
                            ph.setRealName(json_header.optString("realname"));

                            // The login info is saved only once the header is also available, so a
                            // partial login is never stored.
                            ApplicationEx.getInstance().getUserInfo().setLoginInfo(loginInfo);// 保存登录信息
                            ApplicationEx.getInstance().getUserInfo().setPersonHeader(ph);// 保存用户头像信息
                            ApplicationEx.getInstance().setHasLoginChange(true);
                            // Keeps the splash up for at least LOADINGTIME after the login
                            // started: if the header arrives 1500 ms after onStart, startMain is
                            // posted 500 ms later; at 2300 ms it runs at once.
                            long time = System.currentTimeMillis() - loginTime;
                            if (time >= LOADINGTIME) {
                                startMain();
                            } else {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startMain();
                                    }
                                }, LOADINGTIME - time);// 设置启动等待时间
                            }
                        }
                    } else {
                        // When the header fetch reports an error, the alert's click finishes the
                        // splash without opening another screen.
                        Dialogs.alertInfo(Splash.this, "提示", "获取用户信息失败,请检查网络", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void autoLoginError() {
        // The dialog field is assigned before show, so both listeners can reach it when clicked.
        dialog = Dialogs.AutoLoginError(this, null, new View.OnClickListener[]{new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The first listener resets the user to an empty UserInfo and turns off autologin,
                // so the next launch does not retry the failing credentials, then opens Login.
                UserInfo userInfo = new UserInfo();
                ApplicationEx.getInstance().setUserInfo(userInfo);
                SharedPregerencesUtils.putBoolean(Splash.this, "autologin", false);
                Intent intent = new Intent(Splash.this, Login.class);
                startActivity(intent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second listener closes the dialog and exits the whole app through
                // ApplicationEx.
                dialog.dismiss();
                ApplicationEx.getInstance().exitApp();
            }
        }});
        dialog.show();
    }

    /**
     * 获取程序的版本号
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty version name is normalized to an empty string, and a failed package
            // lookup also leaves the empty default.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private String getUserAgent() {
        // A temporary WebView is built only to read the default user-agent string and is destroyed
        // right away; it is created during onCreate on the UI thread.
        WebView wv = new WebView(this);
        WebSettings settings = wv.getSettings();
        String user_agent = settings.getUserAgentString();
        wv.destroy();
        return user_agent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press ends the splash before the default key handling runs.
        this.finish();
        return super.onKeyDown(keyCode, event);
    }

    private void firstInshortCutToDesktop() {
        //判断是否为第一次进入
        isFirstIn = SharedPregerencesUtils.getBoolean(this, "isFirstIn", true);
        if (isFirstIn) {
            isFirstIn = SharedPregerencesUtils.getBoolean(this, "isFirstIn", true);
            if (isFirstIn) {
                // Sends the shortcut request; shortCutToDesktop also stores the flag as false, so
                // later launches skip this block.
                shortCutToDesktop();//快捷方式到桌面
                //创建以UID为名称的preferenceName
                if (ApplicationEx.getInstance().getUserInfo().getLoginInfo() != null) {
                    // Once a login is present, the preference name is set to the user's uid; on
                    // first launch the asynchronous login has usually not finished yet.
                    SharedPregerencesUtils.setPreference_name(ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
                }
            } else {
                if (ApplicationEx.getInstance().getUserInfo().getLoginInfo() != null) {
                    SharedPregerencesUtils.setPreference_name(ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
                }
            }
        }
    }

    private void shortCutToDesktop() {
        // Broadcasts the launcher's install-shortcut action; the extras below give its name, icon
        // and target intent.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //不允许重复创建
        shortcut.putExtra("duplicate", false);
        //快捷方式的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 快捷方式的图标
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.zl_logo);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // 快捷方式的动作  
        Intent intent = new Intent(this, guide.class);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        sendBroadcast(shortcut);
        // Saves the current version name together with clearing the first-run flag, as part of the
        // same first-run step.
        SharedPregerencesUtils.putString(this, "zlwVersion", getAppVersionName());
        SharedPregerencesUtils.putBoolean(this, "isFirstIn", false);
    }

    /**
     * Reads the version name directly, without the empty-string normalization that
     * getAppVersionName applies.
     */
    public String getVersion() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.versionName;
    }

}

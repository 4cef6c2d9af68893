/*
 * Sends API requests through one shared AsyncWeiboRunner and routes their outcomes to a
 * ResponseListener through a Handler. Each request method adds device details to the parameters.
 * The POST variants also add uid, appid, a time value and an MD5 token before passing url plus
 * functionName to the runner. The listener travels inside an HttpStack that comes back in each
 * message's bundle under "httpStack". The time and info fields are overwritten on every call, so
 * they describe only the latest request.
 */
package com.dranemex.web.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Device;
import com.dranemex.web.entity.LoginInfo;
import com.dranemex.web.net.AsyncWeiboRunner;
import com.dranemex.web.net.HttpException;
import com.dranemex.web.net.HttpStack;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.util.LogUtil;
import com.dranemex.web.util.MD5;

import java.io.ByteArrayOutputStream;

public class HttpTaskManager
{
  private static final int MSG_WHAT_ERROR = 1;
  private static final int MSG_WHAT_EXCEPTION = 3;
  private static final int MSG_WHAT_START = 0;
  private static final int MSG_WHAT_SUCCESS = 2;
  protected static final String TAG = HttpTaskManager.class.getSimpleName();
  /**
   * Single shared instance, created lazily by getInstance.
   */
  public static HttpTaskManager instance;
  private LoginInfo info;
  private AsyncWeiboRunner runner = new AsyncWeiboRunner();
  /**
   * Time value of the latest request: milliseconds in httpGet and seconds in the POST methods.
   */
  private String time;
  /**
   * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
   * creates the manager, and callbacks run on that thread.
   */
  private Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      // The listener comes from the HttpStack in the message rather than from a field, so
      // overlapping requests each reach their own listener.
      HttpStack httpStack = (HttpStack)msg.getData().getSerializable("httpStack");
      switch (msg.what)
      {
        // Any code without a case, MSG_WHAT_ERROR (1) included, returns here without notifying the
        // listener.
        default:
          return;
        case MSG_WHAT_START:
          httpStack.getListener().onStart();
          return;
        case MSG_WHAT_SUCCESS:
          // On success msg.obj carries the response body as a String.
          httpStack.getListener().onComplete((String)msg.obj);
          return;
        // Code 3 has no statement of its own and leaves the switch, reaching the onException call
        // below with msg.obj cast to HttpException.
        case MSG_WHAT_EXCEPTION:
      }
      httpStack.getListener().onException((HttpException)msg.obj);
    }
  };

  private HttpTaskManager()
  {
  }

  // Request signature: MD5 of appid, secret key, time, function name and uid
  private String getToken(String uid, String appid, String time, String functionName, String secrectKey)
  {
    // Parts are joined with no separators, so appid "a", time "1000", functionName "f" and uid "0"
    // give "a" + key + "1000f0" before hashing. Reordering the appends changes every token.
    StringBuilder sb = new StringBuilder();
    LogUtil.e("token", appid + "     " + time + "     " + functionName + "      " + uid);
    sb.append(appid).append(secrectKey).append(time).append(functionName).append(uid);
    String token = MD5.hexdigest(sb.toString());
    LogUtil.e("token", token);
    return token;
  }

  public void clearHttpRequest()
  {
    this.runner.clear();
  }

  public static HttpTaskManager getInstance()
  {
    // Created on the first call; later calls return the same object.
    if (instance == null)
      instance = new HttpTaskManager();
    return instance;
  }

  public void httpGet(String url, String functionName, Parameters params, RequestType requestType, ResponseListener listener)
  {
    // GET uses milliseconds here, while the POST methods divide by 1000 for seconds; for example,
    // 1234567 ms is "1234567" here but "1234" there.
    this.time = String.valueOf(System.currentTimeMillis());
    HttpStack stack = new HttpStack(this.time, listener, requestType, functionName);
    Device device = ApplicationEx.getInstance().getAppInfo().getDevice();
    // GET requests carry device fields only, with no uid, appid or token.
    params.add("devices", device.getDevices());
    params.add("system", device.getSystem());
    params.add("version", device.getVersion());
    params.add("unique_id", device.getDeviceId());
    // functionName is appended directly to url, so a base "x/" and "login" give "x/login".
    this.runner.request(url + functionName, params, "GET", stack, this.handler);
  }

  public void httpPost(Context context, PostUrl postUrl, String functionName, String appid, Parameters params, RequestType requestType, ResponseListener listener)
  {
    String url = "";
    String secrectKey = "";
    // Picks the base URL and signing key from string resources for the given PostUrl; several APIs
    // share secrectKey_posting or secrectKey_passport.
    switch (postUrl)
    {
      case PIC_API:
        url = context.getString(R.string.pic2_api);
        secrectKey = context.getString(R.string.secrectKey);
        break;
      case BLOG_API:
        url = context.getString(R.string.blog2_api);
        secrectKey = context.getString(R.string.secrectKey);
        break;
      case T_API:
        url = context.getString(R.string.weibo4a_api);
        secrectKey = context.getString(R.string.secrectKey_weibo4a);
        break;
      case PASSPORT_API:
        url = context.getString(R.string.passport_api);
        secrectKey = context.getString(R.string.secrectKey_passport);
        break;
      case PASSPORT_USER:
        url = context.getString(R.string.exists_username);
        secrectKey = context.getString(R.string.secrectKey_posting);
        break;
      case BBS_API:
        url = context.getString(R.string.group_api);
        secrectKey = context.getString(R.string.secrectKey_posting);
        break;
      case GROUP_COMMENT_API:
        url = context.getString(R.string.group_api_comment);
        secrectKey = context.getString(R.string.secrectKey_posting);
        break;
      case T_TEST:
        url = context.getString(R.string.url_getclass);
        secrectKey = context.getString(R.string.secrectKey_passport);
        break;
      default:
        break;
    }

    // Set before the HttpStack and the token are built, so both use the same time value.
    this.time = String.valueOf(System.currentTimeMillis() / 1000L);
    this.info = ApplicationEx.getInstance().getUserInfo().getLoginInfo();
    Device device = ApplicationEx.getInstance().getAppInfo().getDevice();
    // uid precedence: a non-empty "uid" already in params, then a non-empty uid from the stored
    // login, else "0"; with no param and no login the result is "0".
    String uid = "0";
    String paramUid = params.getValue("uid");
    if (!TextUtils.isEmpty(paramUid))
      uid = paramUid;
    else if ((this.info != null) && (this.info.getUid() != null) && (!"".equals(this.info.getUid())))
      uid = this.info.getUid();

    // The stack keeps this time and functionName together with the listener, which the handler
    // later reads back from each message.
    HttpStack stack = new HttpStack(this.time, listener, requestType, functionName);
    params.add("uid", uid);
    params.add("appid", appid);
    params.add("time", this.time);
    LogUtil.i(TAG, url + " : " + "请求http服务的时间 : " + this.time);
    // Signs the same uid, appid and time values just added to params.
    params.add("token", getToken(uid, appid, this.time, functionName, secrectKey));
    params.add("devices", device.getDevices());
    params.add("system", device.getSystem());
    params.add("version", device.getVersion());
    params.add("unique_id", device.getDeviceId());
    this.runner.request(url + functionName, params, "POST", stack, this.handler);
  }

  /**
   * Same flow as the PostUrl variant, but the caller supplies url and secrectKey directly instead
   * of a resource lookup.
   */
  public void httpPost(String url, String functionName, String appid, Parameters params, RequestType requestType, String secrectKey, ResponseListener listener)
  {
    this.time = String.valueOf(System.currentTimeMillis() / 1000L);
    this.info = ApplicationEx.getInstance().getUserInfo().getLoginInfo();
    Device device = ApplicationEx.getInstance().getAppInfo().getDevice();
    String uid = "0";
    String paramUid = params.getValue("uid");
    if (!TextUtils.isEmpty(paramUid))
      uid = paramUid;
    else if ((this.info != null) && (this.info.getUid() != null) && (!"".equals(this.info.getUid())))
      uid = this.info.getUid();

    HttpStack stack = new HttpStack(this.time, listener, requestType, functionName);
    params.add("uid", uid);
    params.add("appid", appid);
    params.add("time", this.time);
    LogUtil.i(TAG, url + " : " + "请求http服务的时间 : " + this.time);
    params.add("token", getToken(uid, appid, this.time, functionName, secrectKey));
    params.add("devices", device.getDevices());
    params.add("system", device.getSystem());
    params.add("version", device.getVersion());
    params.add("unique_id", device.getDeviceId());
    this.runner.request(url + functionName, params, "POST", stack, this.handler);
  }

  /**
   * Identical to the previous overload except that the single ByteArrayOutputStream is passed on
   * to runner.request with the params.
   */
  public void httpPost(String url, String functionName, String appid, Parameters params, RequestType requestType, String secrectKey, ResponseListener listener, ByteArrayOutputStream baos)
  {
    this.time = String.valueOf(System.currentTimeMillis() / 1000L);
    this.info = ApplicationEx.getInstance().getUserInfo().getLoginInfo();
    Device device = ApplicationEx.getInstance().getAppInfo().getDevice();
    String uid = "0";
    String paramUid = params.getValue("uid");
    if (!TextUtils.isEmpty(paramUid))
      uid = paramUid;
    else if ((this.info != null) && (this.info.getUid() != null) && (!"".equals(this.info.getUid())))
      uid = this.info.getUid();

    HttpStack stack = new HttpStack(this.time, listener, requestType, functionName);
    params.add("uid", uid);
    params.add("appid", appid);
    params.add("time", this.time);
    LogUtil.i(TAG, url + " : " + "请求http服务的时间 : " + this.time);
    params.add("token", getToken(uid, appid, this.time, functionName, secrectKey));
    params.add("devices", device.getDevices());
    params.add("system", device.getSystem());
    params.add("version", device.getVersion());
    params.add("unique_id", device.getDeviceId());
    this.runner.request(url + functionName, params, "POST", stack, this.handler, baos);
  }

  /**
   * Takes an array of streams and hands the whole array to the runner's matching request overload.
   */
  public void httpPost(String url, String functionName, String appid, Parameters params, RequestType requestType, String secrectKey, ResponseListener listener, ByteArrayOutputStream[] baos)
  {
    this.time = String.valueOf(System.currentTimeMillis() / 1000L);
    this.info = ApplicationEx.getInstance().getUserInfo().getLoginInfo();
    Device device = ApplicationEx.getInstance().getAppInfo().getDevice();
    String uid = "0";
    String paramUid = params.getValue("uid");
    if (!TextUtils.isEmpty(paramUid))
      uid = paramUid;
    else if ((this.info != null) && (this.info.getUid() != null) && (!"".equals(this.info.getUid())))
      uid = this.info.getUid();

    HttpStack stack = new HttpStack(this.time, listener, requestType, functionName);
    params.add("uid", uid);
    params.add("appid", appid);
    params.add("time", this.time);
    LogUtil.i(TAG, url + " : " + "请求http服务的时间 : " + this.time);
    params.add("token", getToken(uid, appid, this.time, functionName, secrectKey));
    params.add("devices", device.getDevices());
    params.add("system", device.getSystem());
    params.add("version", device.getVersion());
    params.add("unique_id", device.getDeviceId());
    this.runner.request(url + functionName, params, "POST", stack, this.handler, baos);
  }
}

/*
 * Runs a sign-up step where the user picks people to follow from a server-supplied list, then
 * moves on to RegistGroup. The list is loaded by mobileRegFollow into attentionFollows and shown
 * through RegFollowAdapter. Taps on a row come back through callBack, which flips the entry's
 * follow flag locally and keeps the picked entries in mAttentionFollows. Pressing next joins the
 * picked uids into one comma-separated string and sends them in a single "follows" request. On
 * success those entries are copied into oldAttentionFollows, and the static isRun flag decides
 * whether a later submission leaves them out.
 */
package com.dranemex.regist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegFollowAdapter;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.constant.RegistMark;
import com.dranemex.web.json.AttentionFollowJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.model.AttentionFollow;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.Browser;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class RegistFriend extends BaseActivity {

    private TextView top, back;
    private ImageView next;
    private ListView lv_friend;
    private RegFollowAdapter adapter;
    private Dialog lDialog;
    /**
     * Set to the number of entries in the latest successful list load.
     */
    private int num;
    /**
     * Rows shown by the adapter, replaced on each successful load; the positions the adapter
     * passes to callBack index into this list.
     */
    private List<AttentionFollow> attentionFollows = new ArrayList<AttentionFollow>();
    /**
     * Entries the user has marked to follow but that have not yet gone out in a successful batch
     * request.
     */
    private List<AttentionFollow> mAttentionFollows = new LinkedList<AttentionFollow>();
    /**
     * Entries already sent by a successful batch request; it only grows and is never cleared here.
     */
    private List<AttentionFollow> oldAttentionFollows = new LinkedList<AttentionFollow>();
    private RelativeLayout rl_error;
    private TextView tv_refresh;
    /**
     * When true, the next button sends only the uids that are not already in oldAttentionFollows;
     * it is set back to false after a successful batch request or when there is nothing new to
     * send.
     */
    public static boolean isRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_friend);
        // initUI must run before initData and bindEvent, because both use the view fields it
        // assigns; getData then starts the first network load.
        RegistMark.getInstance().add(this);
        initUI();
        initData();
        bindEvent();
        getData();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Baidu Mobile Stats page tracking, paired with the onPause call below so page time is
        // recorded.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initUI() {
        top = (TextView) findViewById(R.id.regist_title);
        lv_friend = (ListView) findViewById(R.id.lv_friend);
        back = (TextView) findViewById(R.id.regist_back);
        next = (ImageView) findViewById(R.id.regist_next);
        rl_error = (RelativeLayout) findViewById(R.id.rl_error);
        tv_refresh = (TextView) findViewById(R.id.tv_refresh);
    }

    private void initData() {
        top.setText(R.string.friend_title);
        next.setVisibility(View.VISIBLE);
        back.setVisibility(View.GONE);
        // callBack is an instance field initializer, so it is already assigned during
        // construction, before onCreate passes it here.
        adapter = new RegFollowAdapter(this, callBack);
        lv_friend.setAdapter(adapter);
    }

    private void bindEvent() {
        tv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the list; the request's onStart hides the error panel again.
                mobileRegFollow();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incremental mode. For example, if pending uids are 5, 7 and 9 and 7 was sent
                // before, the inner loop flags 7, sb becomes "5,9," and fuids becomes "5,9".
                if (isRun) {
                    // Only follow users not already followed in an earlier submission
                    StringBuffer sb = new StringBuffer();
                    if (oldAttentionFollows != null && mAttentionFollows != null) {
                        for (int i = 0; i < mAttentionFollows.size(); i++) {
                            boolean isContain = false;
                            for (int j = 0; j < oldAttentionFollows.size(); j++) {
                                if (oldAttentionFollows.get(j).getUid().equals(mAttentionFollows.get(i).getUid())) {
                                    isContain = true;
                                }
                            }
                            if (!isContain) {
                                sb.append(mAttentionFollows.get(i).getUid() + ",");
                            }
                        }
                        // sb is never null; an empty buffer means every pending uid was already
                        // sent, so the step advances without a request.
                        if (sb == null || "".equals(sb.toString())) {
                            Intent intent = new Intent(RegistFriend.this, RegistGroup.class);
                            startActivity(intent);
                            isRun = false;
                        } else {
                            // Drops the trailing comma added after the last uid.
                            String fuids = sb.substring(0, sb.length() - 1);
                            // Stops repeat taps while the batch request is pending; the follows
                            // listener makes the button clickable again when it gets a result or
                            // an exception.
                            next.setClickable(false);
                            follows(fuids, "1");
                        }
                    } else {
                        Intent intent = new Intent(RegistFriend.this, RegistGroup.class);
                        startActivity(intent);
                        isRun = false;
                    }
                } else {
                    StringBuffer sb = new StringBuffer();
                    // The size check keeps sb non-empty, so the substring below never receives a
                    // negative end index.
                    if (mAttentionFollows != null && mAttentionFollows.size() > 0) {
                        for (int i = 0; i < mAttentionFollows.size(); i++) {
                            sb.append(mAttentionFollows.get(i).getUid() + ",");
                        }
                        String fuids = sb.substring(0, sb.length() - 1);
                        next.setClickable(false);
                        follows(fuids, "1");
                    } else {
                        // With nothing picked, the step advances without contacting the server.
                        Intent intent = new Intent(RegistFriend.this, RegistGroup.class);
                        startActivity(intent);
                    }
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is disabled on this registration step
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            // Keys other than back keep the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    private void getData() {
        mobileRegFollow();
    }

    private void mobileRegFollow() {
        Parameters parameters = new Parameters();
        // Reads the uid from the stored login info, which an earlier sign-up step is assumed to
        // have filled in.
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                rl_error.setVisibility(View.GONE);
                // The progress dialog is kept in the shared lDialog field, so each request
                // overwrites it and dismissal closes only the most recently shown dialog.
                lDialog = ActivityUtils.alertProgress(RegistFriend.this);
            }

            @Override
            public void onException(Exception e) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                rl_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(String response) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        // errNo "0" means success; the parsed entries replace attentionFollows,
                        // and num is set from the new list.
                        attentionFollows = AttentionFollowJson.fillAttentionFollow(jsonObj);
                        num = attentionFollows.size();
                        adapter.updateData(attentionFollows);
                    } else {
                        rl_error.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(RegistFriend.this, PostUrl.PASSPORT_API, "mobileRegFollow", getString(R.string.appid), parameters, RequestType.SINGER, listener);
    }

    private void follow(String fuid, final String type, final int position) {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        parameters.add("fuid", fuid);
        parameters.add("type", type);
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                lDialog = ActivityUtils.alertProgress(RegistFriend.this);
            }

            @Override
            public void onException(Exception e) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                if (type.equals("0")) {
                    showToast("取消关注失败");
                } else {
                    showToast("关注失败");
                }
            }

            @Override
            public void onComplete(String response) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        if (type.equals("0")) {
                            attentionFollows.get(position).setFollow(0);
                            adapter.updateData(attentionFollows);
                            --num;
                        } else {
                            attentionFollows.get(position).setFollow(1);
                            adapter.updateData(attentionFollows);
                            ++num;
                        }

                    } else {
                        if (type.equals("0")) {
                            showToast("取消关注失败");
                        } else {
                            showToast("关注失败");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(RegistFriend.this, PostUrl.T_API, "follow", getString(R.string.appid), parameters, RequestType.SINGER, listener);
    }


    /**
     * Sends all fuids in one request; every caller here passes type "1".
     */
    private void follows(String fuids, final String type) {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        parameters.add("fuids", fuids);
        parameters.add("type", type);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onStart() {
                lDialog = ActivityUtils.alertProgress(RegistFriend.this);
            }

            @Override
            public void onException(Exception e) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                showToast("关注失败");
                // Makes next clickable again so the user can retry after a network failure.
                next.setClickable(true);
            }

            @Override
            public void onComplete(String response) {
                if (lDialog != null && lDialog.isShowing()) {
                    lDialog.dismiss();
                }
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        // A successful submission ends incremental mode.
                        if (isRun) {
                            isRun = false;
                        }
                        next.setClickable(true);
                        // Records what was sent so a later incremental submission can skip it;
                        // mAttentionFollows itself is kept, so the user's picks survive.
                        for (int i = 0; i < mAttentionFollows.size(); i++) {
                            oldAttentionFollows.add(mAttentionFollows.get(i));
                        }
                        // Advances only after the server confirms; a failure keeps the user on
                        // this screen with a toast.
                        Intent intent = new Intent(RegistFriend.this, RegistGroup.class);
                        startActivity(intent);
                    } else {
                        showToast("关注失败");
                        next.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("关注失败");
                    next.setClickable(true);
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(RegistFriend.this, PostUrl.T_API, "follows", getString(R.string.appid), parameters, RequestType.BOTH, listener);
    }

    /**
     * Receives row events from the adapter; position is an index into attentionFollows.
     */
    RegFollowAdapter.RegFollowCallBack callBack = new RegFollowAdapter.RegFollowCallBack() {

        @Override
        public void peopleBack(int position) {
            StringBuilder builder = new StringBuilder("");
            // Builds a profile address from a fixed prefix followed by the row's uid.
            builder.append("http://t.example/u");
            builder.append(attentionFollows.get(position).getUid());
            Intent intent = new Intent(RegistFriend.this, Browser.class);
            // Static flag on Browser, set before the activity starts so the browser can read it.
            Browser.isOther = true;
            intent.putExtra("url", builder.toString());
            startActivity(intent);
        }

        @Override
        public void attentionBack(int position) {
            // Toggling is purely local; the server is told only when next is pressed. An entry
            // whose follow is 1 is removed from the pending list, otherwise it is added.
            if (attentionFollows.get(position).getFollow() == 1) {

                // If the pending list is empty, the row keeps its follow value of 1 and nothing
                // changes.
                if (mAttentionFollows != null && mAttentionFollows.size() > 0) {
                    for (int i = 0; i < mAttentionFollows.size(); i++) {
                        if (attentionFollows.get(position).getUid().equals(mAttentionFollows.get(i).getUid())) {
                            // Removes the pending entry whose uid matches the tapped row.
                            mAttentionFollows.remove(i);
                        }
                    }
                    attentionFollows.get(position).setFollow(0);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Adds the same object that the row uses, so both lists see the follow flag set on
                // the next line.
                mAttentionFollows.add(attentionFollows.get(position));
                attentionFollows.get(position).setFollow(1);
                adapter.notifyDataSetChanged();
            }
        }
    };
}

/*
 * Lists groups fetched for the logged-in user and lets the user follow or unfollow each one, or
 * follow all remaining ones at once. onCreate loads the list through mobileRegGroup. The adapter
 * reports row taps through callBack, which opens the group page in Browser or calls joingroup or
 * removeGroup according to the row's follow flag. Every request goes through
 * HttpTaskManager.httpPost with a listener that toggles the loading view, updates the shared
 * attentionGroups list and the counter num, re-feeds the adapter, and enables or greys the
 * join-all button. Failures show a top toast through error; skip, next and back only finish the
 * screen.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.adapter.RegGroupAdapter;
import com.dranemex.web.json.AttentionGroupJson;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.model.AttentionGroup;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * 加入小组
 */
public class JoinGroup extends BaseActivity implements View.OnClickListener {
    private TextView tv_refresh, tv_next, tv_skip;
    private ListView lv_group;
    private ImageView iv_all;
    private RegGroupAdapter adapter;
    private List<AttentionGroup> attentionGroups;
    /**
     * Set to the number of joined groups on load, raised by one by joingroup, lowered by one by
     * removeGroup, and reset to the size by addGroups; join-all is greyed whenever num equals the size.
     */
    private int num; //已加入小组的数量，等于列表长度时表示已全部加入
    private ScrollView sv;
    private RelativeLayout rl_reading, rl_error;

    /**
     * Positions reported by the adapter index directly into attentionGroups, which is the same
     * list handed to the adapter.
     */
    RegGroupAdapter.RegGroupCallBack callBack = new RegGroupAdapter.RegGroupCallBack() {
        @Override
        public void peopleBack(int position) {
            // The page address is built from the group's code and gid joined by "_group_", then
            // passed to Browser in the "url" extra.
            String url = "http://bbs.forum.example/" + attentionGroups.get(position).getCode() + "_group_" + attentionGroups.get(position).getGid();
            Intent intent = new Intent(JoinGroup.this, Browser.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void joinBack(int position) {
            // A follow flag of 1 means the group is already joined, so the tap unfollows it; any
            // other value joins.
            if (attentionGroups.get(position).getFollow() == 1) {
                removeGroup(position);
            } else {
                joingroup(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationEx.getInstance().addActivity(this);

        setContentView(R.layout.activity_join_group);

        initUI();
        initListener();

        // The list is requested on every creation; until a successful response arrives,
        // attentionGroups and adapter are null.
        mobileRegGroup();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }


    private void initUI() {
        sv = (ScrollView) findViewById(R.id.sv);
        rl_reading = (RelativeLayout) findViewById(R.id.rl_reading);
        rl_error = (RelativeLayout) findViewById(R.id.rl_error);
        tv_refresh = (TextView) findViewById(R.id.tv_refresh);
        tv_next = (TextView) findViewById(R.id.tv_next);
        iv_all = (ImageView) findViewById(R.id.iv_all);
        lv_group = (ListView) findViewById(R.id.lv_group);
        tv_skip = (TextView) findViewById(R.id.tv_skip);
    }

    private void initListener() {
        tv_refresh.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        iv_all.setOnClickListener(this);
        tv_skip.setOnClickListener(this);
        // Join-all starts disabled and grey until the list has loaded; then it is active while
        // some group is not joined yet.
        iv_all.setEnabled(false);
        iv_all.setImageResource(R.drawable.totaljrgray);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_refresh:  //刷新
                mobileRegGroup();
                break;
            case R.id.iv_all:  //全部加入
                // Collects the gids whose follow flag is 0, each followed by a comma, then drops
                // the last comma; for example, unfollowed gids 3 and 7 give "3,7".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < attentionGroups.size(); i++) {
                    if (attentionGroups.get(i).getFollow() == 0) {
                        sb.append(attentionGroups.get(i).getGid() + ",");
                    }
                }
                String group_ids = sb.substring(0, sb.length() - 1);
                addGroups(group_ids);
                break;
            case R.id.tv_skip:  //跳过
                finish();
                break;
            case R.id.tv_next:  //下一步
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, but false is returned for every key, so the event is not
        // consumed and default handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * 获取小组列表接口
     */
    private void mobileRegGroup() {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                // While the request runs, the list and error view are hidden and the loading view
                // is shown; refresh repeats the same sequence.
                sv.setVisibility(View.GONE);
                rl_error.setVisibility(View.GONE);
                rl_reading.setVisibility(View.VISIBLE);

            }

            @Override
            public void onException(Exception e) {
                rl_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(String response) {
                try {
                    rl_reading.setVisibility(View.GONE);
                    JSONObject jsonObj = new JSONObject(response);
                    // An errNo of "0" marks success; any other value shows the error view, and a
                    // parse failure is only logged.
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        sv.setVisibility(View.VISIBLE);
                        attentionGroups = AttentionGroupJson.fillAttentionGroup(jsonObj);
                        num = 0;
                        for (AttentionGroup group : attentionGroups) {
                            if (group.getFollow() == 1) {
                                num++;
                            }
                        }
                        // Join-all is active while some group is not joined yet.
                        iv_all.setEnabled(num < attentionGroups.size());
                        iv_all.setImageResource(num < attentionGroups.size() ? R.drawable.totaljr : R.drawable.totaljrgray);
                        // A new adapter is built on each successful load, so a refresh replaces
                        // the previous rows instead of adding to them.
                        adapter = new RegGroupAdapter(JoinGroup.this, callBack);
                        adapter.updateData(attentionGroups);
                        lv_group.setAdapter(adapter);
                    } else {
                        rl_error.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The list comes from passport_api signed with secrectKey_passport, while the join, remove
        // and join-all requests below use group_api with secrectKey.
        HttpTaskManager.getInstance().httpPost(getString(R.string.passport_api),
                "mobileRegGroup", getString(R.string.appid),
                parameters, RequestType.SINGER, getString(R.string.secrectKey_passport),
                listener);
    }

    /**
     * 加入小组接口
     *
     * @param position
     */
    private void joingroup(final int position) {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        // Joining sends both the gid and the group name, taken from the row at the tapped
        // position.
        parameters.add("gid", attentionGroups.get(position).getGid());
        parameters.add("group_name", attentionGroups.get(position).getGroup_name());
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                rl_reading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onException(Exception e) {
                rl_reading.setVisibility(View.GONE);
                error("加入小组失败");
            }

            @Override
            public void onComplete(String response) {
                rl_reading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        // The flag is updated in place on the shared list, and the whole list is
                        // passed back to the adapter so the row redraws with its new state.
                        attentionGroups.get(position).setFollow(1);
                        adapter.updateData(attentionGroups);
                        num = num + 1;
                        // Join-all is greyed when num equals the list size and enabled otherwise;
                        // for example, with 5 groups and num at 4, a join makes num 5 and greys
                        // it.
                        if (num == attentionGroups.size()) {
                            iv_all.setEnabled(false);
                            iv_all.setImageResource(R.drawable.totaljrgray);
                        } else {
                            iv_all.setEnabled(true);
                            iv_all.setImageResource(R.drawable.totaljr);
                        }
                    } else {
                        // A non-zero errNo leaves the flag, num and the button untouched and only
                        // shows the toast.
                        error("加入小组失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(getString(R.string.group_api),
                "joingroup", getString(R.string.appid),
                parameters, RequestType.SINGER, getString(R.string.secrectKey),
                listener);
    }

    /**
     * 取消加入小组接口
     *
     * @param position
     */
    private void removeGroup(final int position) {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        // Removal sends the id as group_id with type "0", unlike joining, which sends gid and
        // group_name.
        parameters.add("group_id", attentionGroups.get(position).getGid());
        parameters.add("type", "0");
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                rl_reading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onException(Exception e) {
                rl_reading.setVisibility(View.GONE);
                error("取消加入小组失败");
            }

            @Override
            public void onComplete(String response) {
                rl_reading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo)) {
                        attentionGroups.get(position).setFollow(0);
                        adapter.updateData(attentionGroups);
                        num = num - 1;
                        // Same rule as after a join, applied once num has dropped by one; for
                        // example, 5 groups with num at 5 falls to 4 and enables join-all.
                        if (num == attentionGroups.size()) {
                            iv_all.setEnabled(false);
                            iv_all.setImageResource(R.drawable.totaljrgray);
                        } else {
                            iv_all.setEnabled(true);
                            iv_all.setImageResource(R.drawable.totaljr);
                        }
                    } else {
                        error("取消加入小组失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(getString(R.string.group_api),
                "removeGroup", getString(R.string.appid),
                parameters, RequestType.SINGER, getString(R.string.secrectKey),
                listener);
    }

    /**
     * 一键全部加入小组接口
     */
    private void addGroups(String group_ids) {
        Parameters parameters = new Parameters();
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        parameters.add("group_ids", group_ids);
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onStart() {
                rl_reading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onException(Exception e) {
                rl_reading.setVisibility(View.GONE);
                error("全部加入失败");
            }

            @Override
            public void onComplete(String response) {
                try {
                    rl_reading.setVisibility(View.GONE);
                    JSONObject jsonObj = new JSONObject(response);
                    String errNo = jsonObj.getString("errNo");
                    // On success, every unfollowed row is marked followed locally, num is set to
                    // the list size and join-all is greyed, all without fetching the list again.
                    if ("0".equals(errNo)) {
                        for (int i = 0; i < attentionGroups.size(); i++) {
                            if (attentionGroups.get(i).getFollow() == 0) {
                                attentionGroups.get(i).setFollow(1);
                            }
                        }
                        num = attentionGroups.size();
                        adapter.updateData(attentionGroups);
                        iv_all.setEnabled(false);
                        iv_all.setImageResource(R.drawable.totaljrgray);
                    } else {
                        error("全部加入失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(getString(R.string.group_api),
                "addGroups", getString(R.string.appid),
                parameters, RequestType.SINGER, getString(R.string.secrectKey),
                listener);

    }

    /**
     * 操作失败的提示
     */
    private void error(String msg) {
        // The toast uses the dialog_signin layout with only its text replaced, stretched across
        // the width at an offset of 100 from the top, shown for the long duration.
        View layout = getLayoutInflater().inflate(R.layout.dialog_signin, null);
        TextView tv_sign_text = (TextView) layout.findViewById(R.id.tv_sign_text);
        tv_sign_text.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}

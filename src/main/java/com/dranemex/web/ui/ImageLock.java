/*
 * Gates entry to Browser behind a nine-point gesture pattern whose hashed form is kept in shared
 * preferences under "lockString". onCreate reads the stored hash before init, and init uses it to
 * choose between set-up mode (hint and forget link hidden) and unlock mode. The inner
 * LockFinishListener, registered in initEvent, receives each finished drawing from SudokoView. In
 * set-up mode, two matching drawings of at least four points are stored; in unlock mode, a match
 * opens Browser and each miss counts down chanceNum. The forget and change actions clear the
 * stored pattern and the auto-login flag, then open Login.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.entity.PointInfo;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.MD5;
import com.dranemex.web.util.SharedPregerencesUtils;
import com.dranemex.web.view.SudokoView;

/**
 * 图形密码的页面
 */
public class ImageLock extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field so the cancel button's listener, created inside the same Alert call, can
     * dismiss the dialog once the call has assigned it.
     */
    private Dialog dialog;
    private TextView tv_change, tv_hint, tv_forget;
    private SudokoView mSudokoView;
    /**
     * 保存的路径
     */
    String lockImageString = "";

    /**
     * 绘制的次数，第一次保存路径，第二次如果路径一样则进行存储
     */
    int drawNum = 0;

    /**
     * 第一次绘制的图案
     */
    String firstLock = "";

    /**
     * 机会次数
     */
    int chanceNum = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_lock);
        // Read before init because both init and the listener branch on whether this value is null
        // or empty; an empty value means no pattern has been set.
        lockImageString = SharedPregerencesUtils.getString(this, "lockString");
        init();
        initEvent();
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

    private void init() {
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        tv_change = (TextView) findViewById(R.id.tv_change);
        mSudokoView = (SudokoView) findViewById(R.id.imageLock);

        if (lockImageString == null || lockImageString.length() == 0) {
            // 表示第一次创建图形密码
            tv_hint.setVisibility(View.GONE);
            tv_forget.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        tv_forget.setOnClickListener(this);
        tv_change.setOnClickListener(this);
        // Every completed drawing goes through LockFinishListener.finish, which holds all the
        // set-up and unlock logic.
        mSudokoView.setOnLockFinishListener(new LockFinishListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget:
                // Dialogs.Alert pairs each button label with the listener at the same index: the
                // first starts a new login, the second only dismisses.
                dialog = Dialogs.Alert(this, null, "忘记手势密码，需重新登录", new String[]{"重新登录", "取消"},
                        new View.OnClickListener[]{new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ImageLock.this, Login.class);
                                // 设置当前没有自动登陆
                                SharedPregerencesUtils.putBoolean(ImageLock.this,
                                        "autologin", false);
                                // Clearing lockString makes the next visit to this screen start in
                                // set-up mode; the password is overwritten with "-1" while
                                // login_name is kept.
                                SharedPregerencesUtils.putString(ImageLock.this, "lockString",
                                        "");
                                SharedPregerencesUtils.putString(ImageLock.this, "login_password", "-1");
                                startActivity(intent);
                                finish();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }});
                dialog.show();
                break;

            case R.id.tv_change:
                // Unlike the forget path, this runs without confirmation and also overwrites
                // login_name, so both the stored name and password are "-1" when Login opens.
                Intent intent = new Intent(this, Login.class);
                SharedPregerencesUtils.putBoolean(this, "autologin", false);
                SharedPregerencesUtils.putString(this, "lockString", "");
                SharedPregerencesUtils.putString(this, "login_name", "-1");
                SharedPregerencesUtils.putString(this, "login_password", "-1");
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Reads and changes the activity's drawNum, firstLock and chanceNum, so those fields carry
     * state from one drawing to the next.
     */
    class LockFinishListener implements SudokoView.OnLockFinishListener {

        @Override
        public void finish(PointInfo[] ninePoints, StringBuilder lockString) {
            // 现将锁的密码进行MD5加密
            String hashedLock = MD5.hexdigest(MD5.hexdigest(lockString.toString()).substring(
                    8));
            // 第一次如果选择的点太少，则给出错误的提示
            drawNum++;
            // The hashed value above is the only form ever compared or stored. This branch uses
            // the value read in onCreate, which is not re-read, so it stays empty for the whole
            // set-up.
            if (lockImageString == null || lockImageString.length() == 0) {
                // 说明没有图像密码保存过

                int selectPointNum = 0;
                // 如果保存的时候选中的点太少，则需要重新绘制
                for (int i = 0; i < 9; i++) {
                    // Expects ninePoints to hold at least nine entries; points are counted only in
                    // set-up mode, so unlock attempts have no minimum length.
                    if (ninePoints[i].isSelected()) {
                        selectPointNum++;
                    }
                }

                if (selectPointNum < 4) {
                    tv_hint.setVisibility(View.VISIBLE);
                    tv_hint.setText("至少连接4个点，请重试");
                    // Undoing the increment means a too-short drawing counts as neither the first
                    // nor the confirming attempt; for example, a three-point second drawing leaves
                    // drawNum at 1 and keeps firstLock.
                    drawNum--;
                    return;
                }

                // drawNum 1 records the candidate hash and drawNum 2 compares against it; a
                // mismatch resets to 0 and a match finishes the activity, so no higher count is
                // reached.
                if (drawNum == 1) {
                    // 第一次成功绘制图案
                    firstLock = hashedLock;
                    tv_hint.setVisibility(View.VISIBLE);
                    tv_hint.setText("再绘制一次设置密码图形");
                    return;
                } else if (drawNum == 2) {
                    // 第二次成功的绘制图案
                    if (firstLock.equals(hashedLock)) {
                        // 表示绘制的图案一致

                        SharedPregerencesUtils.putString(ImageLock.this, "lockString", hashedLock);
                        // The hash is saved only after two identical drawings; Browser then opens
                        // and finish removes this screen from the back stack.
                        Intent intent = new Intent(ImageLock.this,
                                Browser.class);
                        intent.putExtra("url", getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());

                        startActivity(intent);
                        ImageLock.this.finish();
                    } else {
                        tv_hint.setVisibility(View.VISIBLE);
                        tv_hint.setText("两次图形密码不一致");
                        // A mismatch restarts the whole set-up, so the next drawing is treated as
                        // a new first one.
                        firstLock = "";
                        drawNum = 0;
                        return;
                    }
                }
            } else {
                // 后面解锁

                if (lockImageString.equals(hashedLock)) {
                    Intent intent = new Intent(ImageLock.this,
                            Browser.class);
                    intent.putExtra("url", getString(R.string.url) + "u" + ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
                    startActivity(intent);
                    ImageLock.this.finish();
                } else {
                    // 给出剩下的机会
                    chanceNum--;
                    // chanceNum starts at 4, so misses show 3, 2 and 1 remaining, and the fourth
                    // miss reaches zero. That erases the stored pattern and turns auto-login off
                    // before Login opens.
                    if (chanceNum == 0) {
                        chanceNum = 5;
                        drawNum = 0;
                        SharedPregerencesUtils.putString(ImageLock.this, "lockString", "");
                        Intent intent = new Intent(ImageLock.this,
                                Login.class);
                        SharedPregerencesUtils.putBoolean(ImageLock.this,
                                "autologin", false);
                        startActivity(intent);
                        ImageLock.this.finish();
                        return;
                    }
                    tv_hint.setVisibility(View.VISIBLE);
                    tv_hint.setText("你还有" + chanceNum + "次解锁机会");
                    return;
                }

            }
        }
    }
}

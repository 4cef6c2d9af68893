/*
 * Shows four image buttons and a close button. Each image button launches PublishWork with its own
 * fixed "type" text and "id" string. Every launch uses request code 100. When PublishWork comes
 * back with RESULT_OK, this screen sends RESULT_OK to its own caller and finishes, so one finished
 * publish closes both screens.
 */
package com.dranemex.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.dranemex.web.R;
import com.dranemex.web.ui.base.BaseActivity;

/**
 * 作品分类选择
 */
public class PublishWorkChoice extends BaseActivity implements View.OnClickListener {

    private ImageView iv_close;//关闭界面
    private ImageView iv_zhuzhai;
    private ImageView iv_gongzhuang;
    private ImageView iv_jianzhu;
    private ImageView iv_yuanlin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_work_choice);
        initUI();
        bindEvent();
    }
    @Override
    public void onResume() {
        super.onResume();
        // 移动统计用
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 移动统计用
        StatService.onPause(this);
    }

    // 页面UI
    private void initUI() {
        iv_close = (ImageView) findViewById(R.id.iv_work_choice_close);

        iv_zhuzhai = (ImageView) findViewById(R.id.iv_work_choice_zhuzhai);
        iv_gongzhuang = (ImageView) findViewById(R.id.iv_work_choice_gongzuhang);
        iv_jianzhu = (ImageView) findViewById(R.id.iv_work_choice_jianzhu);
        iv_yuanlin = (ImageView) findViewById(R.id.iv_work_choice_yuanlin);

    }

    // 事件绑定
    private void bindEvent() {
        iv_close.setOnClickListener(this);

        iv_gongzhuang.setOnClickListener(this);
        iv_jianzhu.setOnClickListener(this);
        iv_yuanlin.setOnClickListener(this);
        iv_zhuzhai.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result or any other request code leaves this screen open so another choice
        // can be made.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // Each button case only fills in the intent, and the single launch call after the switch
        // sends it.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_work_choice_close:
                finish();
                // Close uses return rather than break so it never reaches the launch call.
                return;
            // ==============作品分类=================
            case R.id.iv_work_choice_zhuzhai:
                intent = new Intent(PublishWorkChoice.this, PublishWork.class);
                intent.putExtra("type", "住宅装修");
                // The type text and id string are passed through unchanged. This type text is also
                // the one key that PublishListView skips when it lists categories.
                intent.putExtra("id", "202010");
                break;
            case R.id.iv_work_choice_gongzuhang:
                intent = new Intent(PublishWorkChoice.this, PublishWork.class);
                intent.putExtra("type", "公共装修");
                intent.putExtra("id", "2");
                break;
            case R.id.iv_work_choice_jianzhu:
                intent = new Intent(PublishWorkChoice.this, PublishWork.class);
                intent.putExtra("type", "建筑设计");
                intent.putExtra("id", "1");
                break;
            case R.id.iv_work_choice_yuanlin:
                intent = new Intent(PublishWorkChoice.this, PublishWork.class);
                intent.putExtra("type", "园林景观");
                intent.putExtra("id", "3");
                break;
            default:
                break;
        }
        // All four buttons share request code 100, which is the code onActivityResult checks for.
        startActivityForResult(intent, 100);
    }

}

/*
 * Collects a design work (title, introduction, location, category, style, cost and area fields,
 * and a set of local images with a caption or room kind per image) and publishes it in two network
 * stages. Which fields appear depends on the "id" intent extra kept in wtype, and the pickers are
 * separate activities whose results come back through onActivityResult by request code (1 images,
 * 19 city, 20 category, 32 style, 33 room kind). On submit the images upload one at a time through
 * chained callbacks, and each success is stored in photoBackUrl under its image position. After
 * the last upload, addWorksForMobile reads the form, joins the returned URLs with the captions
 * currently shown in the image rows, and posts the work. Leaving through the header or the back
 * key asks for confirmation only when isUntouched sees user changes.
 */
package com.dranemex.web.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;
import com.dranemex.web.util.Dialogs;
import com.dranemex.web.util.ImageUtils;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布新作品
 *
 */
public class PublishWork extends BaseActivity implements OnClickListener{
    
    /**
     * True only when wtype is "202010". It switches each image's caption from free text to a room
     * kind picked from indoorKinds, switches the style from a typed field to a picked one, and
     * hides the category row.
     */
    private boolean isIndoorFix = false;// 判断工程分类或是室内分类是否固定
    private static final String WORKNAME = "addWorkParam";
    private TextView tv_back,submit;// 头部返回键view 提交按钮
    private TextView tv_content_num;// 作品标题字数统计view
    private LinearLayout ll_city, ll_money, ll_height;
    private ImageView iv_add_img;// 点击显示图片列表
    /**
     * Local image paths in display order; position i always corresponds to child i of
     * ll_uploadImag, and the remove and room-kind handlers rely on that match.
     */
    private ArrayList<String> imagSelectList;// 选中的图片list
    /**
     * Each map holds exactly one entry: image position mapped to the URL the upload returned. Only
     * successful uploads are added, in upload order, so a failed image leaves a gap in the
     * positions.
     */
    private List<HashMap<Integer, String>> photoBackUrl = new ArrayList<HashMap<Integer, String>>();//上传图片之后拿到的路径的数据集合
    /**
     * Snapshot of the row captions, taken by updesc or the remove handler just before setUpImag
     * rebuilds the rows, so typed or picked text survives the rebuild.
     */
    private List<String> photoTitle = new ArrayList<String>();// 上传图片之后，拿到图片描述数据集合（如果描述是室内分类需要上传）
    private LinearLayout ll_uploadImag;// 上传图片之后，插入的父view
    private EditText workTitle, workIntro, et_money, et_height,et_area, et_design, et_designer, et_workStyle;
    private RelativeLayout rl_workClass;// 工程分类的父view 
    private TextView tv_workClass,tv_city,tv_workStyle;//工程分类view、city、风格
    /**
     * An empty categoryItem_id means no category was chosen; in fixed indoor mode it is preset to
     * "202010" so the category check in submit passes.
     */
    private String category_id = "", categoryItem_id = "", category_name = "",//分类id 分类标题id 分类名称
    		city="";
    /**
     * Filled only in fixed indoor mode and sent to the style picker as its item list.
     */
    private ArrayList<String> styles = new ArrayList<String>();//风格
    /**
     * Last style returned by the style picker; onClick uses it to find the index to preselect.
     */
    private String style = "";
    private ArrayList<String> indoorKinds = new ArrayList<String>();//[儿童房、衣帽间、阳台、玄关、楼梯、过道、书房、休闲区、其他]
    /**
     * Designer name prefilled from the user profile; isUntouched treats the designer field as
     * untouched while it still equals this value.
     */
    private String realName = "";//姓名
    private Dialog progressDialog;// 网络请求加载框
    private View divider_botton, divider_top;
    private String buildheight;
    private CheckBox cb_plan, cb_photo;// 布局和照片
    /**
     * wtype comes from the intent; addWorksForMobile overwrites it with "2" when the category is
     * "202010", before it is sent.
     */
    private String subject, message, wtype;//subject作品标题  message作品简介  wtype工程分类 分类id编号 category_id
    
    /**
     * First-level index last returned by the category picker and sent back to it as selectItem; -1
     * means nothing is preselected.
     */
    private int mIndex = -1;// 选中的一级列表
	ByteArrayOutputStream[] baos = null;

    /**
     * Order matters: init binds the views and creates imagSelectList, initEvent attaches listeners
     * to those views, and initData then changes visibility and fills fields.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_work);
        init();
        initEvent();
        initData();
    }

    /**
     * Besides binding views, this creates imagSelectList, which every later callback reads.
     */
    private void init() {
        divider_botton = findViewById(R.id.divider_botton);
        divider_top = findViewById(R.id.divider_top);
        ll_money = (LinearLayout) findViewById(R.id.ll_money);
        ll_height = (LinearLayout) findViewById(R.id.ll_height);
        iv_add_img = (ImageView) findViewById(R.id.iv_add_img);
        imagSelectList = new ArrayList<String>();
        cb_plan = (CheckBox) findViewById(R.id.cb_plan);
        cb_photo = (CheckBox) findViewById(R.id.cb_photo);
        ll_city = (LinearLayout) findViewById(R.id.ll_city);
        tv_city=(TextView) findViewById(R.id.tv_city);
        rl_workClass = (RelativeLayout) findViewById(R.id.rl_workClass);
        tv_workClass = (TextView) findViewById(R.id.tv_workClass);
        et_workStyle = (EditText) findViewById(R.id.et_work_style);
        tv_workStyle=(TextView) findViewById(R.id.tv_work_style);
        workTitle = (EditText) findViewById(R.id.et_workTitle);
        workIntro = (EditText) findViewById(R.id.et_workIntro);
        ll_uploadImag = (LinearLayout) findViewById(R.id.ll_uploadImag);
        et_money = (EditText) findViewById(R.id.et_money);
        et_area = (EditText) findViewById(R.id.et_area);
        et_height = (EditText) findViewById(R.id.et_height);
        et_design = (EditText) findViewById(R.id.et_design);
        et_designer = (EditText) findViewById(R.id.et_designer);
        tv_back = (TextView) findViewById(R.id.tv_back);
        submit = (TextView) findViewById(R.id.tv_submit);
        tv_content_num = (TextView) findViewById(R.id.tv_content_num);
    }
    
    private void initEvent() {
        tv_back.setOnClickListener(this);
        ll_city.setOnClickListener(this);
        iv_add_img.setOnClickListener(this);
        rl_workClass.setOnClickListener(this);
        tv_workStyle.setOnClickListener(this);
        submit.setOnClickListener(this);
        // While the title has focus, its hint is moved into the view tag and cleared, so an empty
        // focused field shows no hint; on blur the hint is restored from the tag and the
        // remaining-character counter is hidden.
        workTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText textView = (EditText) v;
                if(hasFocus) {  
                    String tag=workTitle.getHint().toString();//这里要保证hint中有内容，不然会显示null  
                    textView.setTag(tag);  
                    textView.setHint("");  
                }else{  
                    String tag=textView.getTag().toString();//从tag中拿出数据  
                    textView.setHint(tag);
                    tv_content_num.setVisibility(View.GONE);
                }  
            }
        });
        workTitle.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty title uses the smaller "smal" size and a non-empty title uses the
                // larger title size, so hint text and typed text are drawn at different sizes.
                if(s.length()==0){
                    workTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.smal));
                }else{
                    workTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.project_detail_title));
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String description = workTitle.getText().toString();
                if(description!=null&&!"".equals(description)){
                    // The counter shows how many of 22 characters remain, but only once 10 or
                    // fewer are left: 14 typed characters show 8, while 11 typed leave 11 and hide
                    // it. Clearing the field skips this branch and leaves the counter as it was.
                    if((22-description.length())<=10){
                        tv_content_num.setVisibility(View.VISIBLE);
                        tv_content_num.setText((22 - description.length()) + "");
                    }else {
                        tv_content_num.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Same hint-to-tag swap as the title, without the counter.
        workIntro.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText textView = (EditText) v;
                if (hasFocus) {
                    String tag = workIntro.getHint().toString();// 这里要保证hint中有内容，不然会显示null
                    textView.setTag(tag);
                    textView.setHint("");
                } else {
                    String tag = textView.getTag().toString();// 从tag中拿出数据
                    textView.setHint(tag);
                }
            }
        });
        // The two boxes behave as a radio pair. Checking one unchecks the other, and unchecking
        // one re-checks the other, so after any user change exactly one stays checked. The nested
        // setChecked call does not loop, because it only sets a state the box already has.
        // proj_type becomes "2" for plan and "1" for photo.
        cb_plan.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cb_photo.setChecked(false);
                    cb_photo.setTextColor(getResources().getColor(R.color.fontColorGray));
                    cb_plan.setTextColor(getResources().getColor(R.color.fontColorDeep));
                    proj_type="2";
                }else{
                    cb_photo.setChecked(true);
                }
            }
        });
        cb_photo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cb_plan.setChecked(false);
                    cb_plan.setTextColor(getResources().getColor(R.color.fontColorGray));
                    cb_photo.setTextColor(getResources().getColor(R.color.fontColorDeep));
                    proj_type="1";
                }else{
                    cb_plan.setChecked(true);
                }
            }
        });
    }
    
    private void initData() {
        // Prefills the designer only when the profile has a non-empty real name; otherwise
        // realName stays "" and isUntouched expects an empty designer field.
        String name = ApplicationEx.getInstance().getUserInfo().getPersonHeader().getRealName();
        if (name != null && !"".equals(name)) {
            et_designer.setText(name);
            realName = name;
        }
        // Any value other than "1" or "3", including a missing extra (null), falls into the indoor
        // branch below.
        wtype = getIntent().getStringExtra("id");
        if ("1".equals(wtype)) {// 布局
            rl_workClass.setVisibility(View.VISIBLE);
            ll_height.setVisibility(View.VISIBLE);
            ll_money.setVisibility(View.VISIBLE);
            divider_top.setVisibility(View.VISIBLE);
            divider_botton.setVisibility(View.VISIBLE);
        } else if ("3".equals(wtype)) {// 照片
            rl_workClass.setVisibility(View.VISIBLE);
            ll_money.setVisibility(View.GONE);
            ll_height.setVisibility(View.GONE);
            divider_top.setVisibility(View.GONE);
            divider_botton.setVisibility(View.GONE);
        } else {// 室内
            ll_height.setVisibility(View.GONE);
            divider_botton.setVisibility(View.GONE);
            // Fixed indoor mode presets the category, replaces the style input with a picker
            // backed by the styles list, and loads the room kinds used for each image's caption.
            if ("202010".equals(wtype)) {// 住宅室内分类
                categoryItem_id = "202010";
                divider_top.setVisibility(View.GONE);
                rl_workClass.setVisibility(View.GONE);
                et_workStyle.setVisibility(View.GONE);
                tv_workStyle.setVisibility(View.VISIBLE);
                tv_workStyle.setHint("风格");
                styles.add("欧式");
                styles.add("美式");
                styles.add("中式");
                styles.add("日式");
                styles.add("新古典");
                styles.add("现代");
                styles.add("简约");
                styles.add("地中海");
                styles.add("东南亚");
                styles.add("田园");
                styles.add("混搭");
                
                indoorKinds.add("儿童房");
                indoorKinds.add("衣帽间");
                indoorKinds.add("阳台");
                indoorKinds.add("玄关");
                indoorKinds.add("楼梯");
                indoorKinds.add("过道");
                indoorKinds.add("书房");
                indoorKinds.add("休闲区");
                indoorKinds.add("其他");
                isIndoorFix = true;
            } else {
                et_workStyle.setVisibility(View.VISIBLE);
                tv_workStyle.setVisibility(View.GONE);
                rl_workClass.setVisibility(View.VISIBLE);
                isIndoorFix = false;
            }
        }
    }
    
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.tv_back:
        	hideSoftInput(v);
            // isUntouched returns true when nothing was changed, so an untouched form closes at
            // once and an edited one shows the discard dialog.
            if(!isUntouched()){
                cancel();
            }else{
                finish();
            }
            break;
        case R.id.ll_city:// 跳转到当前所在城市界面
        	hideSoftInput(v);
            // Converts inout "1"/"2" into picker tab 0/1. A null or non-numeric inout throws
            // inside the try, and the index stays 0.
            int countryIndex = 0;// 由inout换算：国内为0，国外为1
            try {
                countryIndex = Integer.valueOf(inout) - 1;
            } catch (Exception e) {
            }
            intent = new Intent(this, WorkLocalCity.class);
            intent.putExtra("countryIndex", countryIndex);
            startActivityForResult(intent, ActivityRequestCode.REQUEST_COUNTRY_OR_CITY);
            break;
        case R.id.rl_workClass:
            // Captions are captured before leaving, because a returned category rebuilds the image
            // rows from photoTitle.
            updesc();
            hideSoftInput(v);
            intent = new Intent(this, PublishListView.class);
            intent.putExtra("flag",20);//软件工程分类
            intent.putExtra("id", wtype);
            intent.putExtra("selectItem", mIndex);
            startActivityForResult(intent, ActivityRequestCode.REQUEST_WORK_CLASS);
            break;
        case R.id.tv_work_style:
            hideSoftInput(v);
            intent=new Intent(this, PublishListView.class);
            intent.putExtra("flag",32);//室内风格
            intent.putStringArrayListExtra("item", styles);
            // Finds the position of the current style in the list to preselect it; there is no
            // break, and the index stays -1 until a style has been chosen.
            int index = -1;
            for (int i = 0; i < styles.size(); i++) {
                if (style.equals(styles.get(i))) {
                    index = i;
                }
            }
            intent.putExtra("selectItem",  index);//设计风格
            startActivityForResult(intent, ActivityRequestCode.REQUEST_WORK_STYLE);
            break;
        case R.id.iv_add_img:// 上传图片
            // Clears the album's shared static selection so result 1 carries only the newly picked
            // images, which are then appended to the existing ones.
            BlogAdapter.mSelectedImage.clear();
            updesc();
            intent = new Intent(this, BlogPhotoAlbum.class);
            startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);
            break;
        case R.id.tv_submit:
            hideSoftInput(v);
            // The progress dialog is shown before validation, so each failing check in submit has
            // to dismiss it.
            progressDialog = ActivityUtils.alertProgress(this);
            submit();
            break;
        default:
            break;
        }
    }
    
    /**
     * Reads the caption of each row into photoTitle in image order, from the room-kind text in
     * fixed indoor mode or the description field otherwise. It expects one row per entry of
     * imagSelectList.
     */
    private void updesc() {
        photoTitle.clear();
        for (int i = 0; i < imagSelectList.size(); i++) {
            if (isIndoorFix) {
                TextView textView = (TextView) ll_uploadImag.getChildAt(i).findViewById(R.id.tv_indoor_class);
                photoTitle.add(textView.getText().toString());
            } else {
                EditText editText = (EditText) ll_uploadImag.getChildAt(i).findViewById(R.id.et_describe);
                photoTitle.add(editText.getText().toString());
            }
        }
    }
    /**
     * 提交前验证
     */
    private void submit() {
        // Checks run in a fixed order (images, title, location, category, introduction), and the
        // first failure shows its toast and stops. Only when all pass does the upload chain start.
        subject = workTitle.getText().toString();//作品标题
        message = workIntro.getText().toString();//作品简介
        if (imagSelectList.size() <= 0) {//未选择图片
            showToast("你还没有增加图片");
            progressDialog.dismiss();
            return;
        }
        if ("".equals(subject)) {
            showToast("作品名称不能为空");
            progressDialog.dismiss();
            return;
        }
        if("".equals(tv_city.getText().toString())){
        	showToast("所在地不能为空");
        	progressDialog.dismiss();
            return;
        }
        if ("".equals(categoryItem_id)) {
            // In fixed indoor mode categoryItem_id is preset, so only the other modes reach this
            // toast.
            if(!isIndoorFix){
                showToast("工程分类不能为空");
                progressDialog.dismiss();
            }
            return;
        }
        if ("".equals(message)) {
            showToast("作品介绍不能为空");
            progressDialog.dismiss();
            return;
        }
        sendEveryPic();
        
    }
    
    /**
     * Discards every row and inflates one row per path in imagSelectList, so a row's position
     * always equals its image's index.
     */
    private void setUpImag() {
        ll_uploadImag.removeAllViews();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        // The 512 by 384 size is passed to ImageUtils as the target when decoding each file,
        // rather than the screen size.
        displayMetrics.widthPixels=512;
        displayMetrics.heightPixels=384;
        /**
         * 循环加载图片
         */
        for (int i = 0; i < imagSelectList.size(); i++) {

            // Captured per row; the remove button and the room-kind picker use it as the position
            // of this image.
            final int index = i;
            View view = getLayoutInflater().inflate(R.layout.publish_work_listview_item, null);
            final TextView tv_describe = (TextView) view.findViewById(R.id.tv_indoor_class);
            final EditText et_describe = (EditText) view.findViewById(R.id.et_describe);
            ImageView image = (ImageView) view.findViewById(R.id.photo_img_view);

            /**
             * 判断是否需要选择图片分类
             */
            if (isIndoorFix) {// 是否是固定的室内分类
                tv_describe.setVisibility(View.VISIBLE);
                et_describe.setVisibility(View.GONE);

                // The row index goes to the picker as indoorIndex and returns in the result for
                // request 33, which selects the row to update.
                tv_describe.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PublishWork.this, PublishListView.class);
                        intent.putStringArrayListExtra("item", indoorKinds);
                        intent.putExtra("indoorIndex", index);
                        intent.putExtra("flag", 33);
                        startActivityForResult(intent, ActivityRequestCode.REQUEST_WORK_INDOOR);
                    }
                });
            } else {
                tv_describe.setVisibility(View.GONE);
                et_describe.setVisibility(View.VISIBLE);
                et_describe.setOnFocusChangeListener(new OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText textView=(EditText) v;
                        if (hasFocus) {  
                            String tag=textView.getHint().toString();//这里要保证hint中有内容，不然会显示null  
                            textView.setTag(tag);  
                            textView.setHint("");  
                        }else{  
                            String tag=textView.getTag().toString();//从tag中拿出数据  
                            textView.setHint(tag);  
                        }  
                        
                    }
                });
            }
            ImageView iv_remove = (ImageView) view.findViewById(R.id.iv_remove);// 删除按钮
            //加载本地图片

            // 加载内存中的图片,避免内存溢出
            Bitmap bitmap = ImageUtils.decodeBitmapFromFile(imagSelectList.get(i), displayMetrics);
            image.setImageBitmap(bitmap);
            image.setScaleType(ScaleType.CENTER_CROP);
            iv_remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the path and the row at the captured index, captures the remaining
                    // captions in their new order, then rebuilds every row so all captured indexes
                    // match the new positions. Removing index 1 of 3 makes the former row 2 become
                    // row 1, with its caption kept.
                    imagSelectList.remove(index);
                    ll_uploadImag.removeViewAt(index);
                    photoTitle.clear();
                    try {
                        for (int i2 = 0; i2 < imagSelectList.size(); i2++) {
                            if (isIndoorFix) {
                                TextView tv_textView = (TextView) ll_uploadImag.getChildAt(i2).findViewById(
                                        R.id.tv_indoor_class);
                                photoTitle.add(tv_textView.getText().toString());
                            } else {
                                EditText editText = (EditText) ll_uploadImag.getChildAt(i2).findViewById(
                                        R.id.et_describe);
                                photoTitle.add(editText.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        photoTitle.clear();
                    }
                    setUpImag();
                }
            });
            
            // photoTitle can be shorter than the image list, since newly added images have no
            // saved caption; those rows keep an empty caption.
            if(i<photoTitle.size()){
                
                if(isIndoorFix){
                    tv_describe.setText(photoTitle.get(i));
                }else{
                    et_describe.setText(photoTitle.get(i));
                }
            }
            ll_uploadImag.addView(view);
        }
        
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE) {
            if (resultCode == Activity.RESULT_OK) {
                // New picks are appended after the existing paths; the rebuild restores captions
                // for the earlier rows from the snapshot taken when the album was opened.
                for (int i = 0; i < BlogAdapter.mSelectedImage.size(); i++) {
                    imagSelectList.add(BlogAdapter.mSelectedImage.get(i).getPhotoPath());
                }
                setUpImag();
            }
        }else if (requestCode == ActivityRequestCode.REQUEST_COUNTRY_OR_CITY) {//选择城市界面回调      inout:1国内;2国外
            if (resultCode == Activity.RESULT_OK) {
            	// inout "1" means domestic: the city name is shown and kept as residecity. "2"
            	// means abroad: the country name is stored as both ocountry and ocity.
            	inout=data.getStringExtra("inout");
            	if("1".equals(inout)){//国内
            		city = data.getStringExtra("cityName");
            		tv_city.setText(city);
            		residecity=city;
                	tv_city.setTextColor(getResources().getColor(R.color.fontColorDeep));
            	}else if("2".equals(inout)){//国外
            		ocountry=data.getStringExtra("countryName");
            		ocity=ocountry;
            		tv_city.setText(ocountry);
                	tv_city.setTextColor(getResources().getColor(R.color.fontColorDeep));
            	}
            }
        }else if (requestCode == ActivityRequestCode.REQUEST_WORK_CLASS) {//跳转到工程分类界面回调
            if (resultCode == Activity.RESULT_OK) {
            	// mIndex is updated before the -1 check, so a return without a choice also clears
            	// the preselection the next time the picker opens.
            	int index = data.getIntExtra("index", -1);
    			mIndex = index;
    			if (index == -1) {
    				return;
    			}
                // The category is applied only outside fixed indoor mode. Rows are rebuilt only if
                // some exist, so the captions taken by updesc before opening the picker are
                // restored.
                if (!isIndoorFix) {
                	categoryItem_id = data.getStringExtra("categoryItem_id");
        			category_name = data.getStringExtra("category_name");
        			tv_workClass.setText(category_name);
                	tv_workClass.setTextColor(getResources().getColor(R.color.fontColorDeep));
                	if (ll_uploadImag.getChildCount() > 0) {
                		setUpImag();
                	}
                }
                
            }
        }else if (requestCode == ActivityRequestCode.REQUEST_WORK_INDOOR) {
            if (data != null) {
                int indoorIndex = data.getIntExtra("indoorIndex", -1);
                String indoorClass = data.getStringExtra("indoorClass");

                if (indoorIndex != -1) {
                    TextView textView = (TextView) ll_uploadImag.getChildAt(indoorIndex).findViewById(
                            R.id.tv_indoor_class);
                    textView.setText(indoorClass);
                }
            }

        }else {//跳转到风格界面回调
        	if (resultCode == Activity.RESULT_OK) {
                int index = data.getIntExtra("index", -1);
                if (index == -1) {
                    return;
                }
                style = data.getStringExtra("workstyle");
                if(isIndoorFix){
                    tv_workStyle.setText(style);
                    tv_workStyle.setTextColor(getResources().getColor(R.color.BgDeep));
                }else{
                    et_workStyle.setText(style);
                }
            }
        }
        
    }
    
    /**
     * Starts the upload chain at the first image; with an empty list nothing is sent, though
     * submit has already required at least one image. The results of an earlier, failed submit
     * are dropped first, so every image is sent once.
     */
    private void sendEveryPic() {
        photoBackUrl.clear();
        if (imagSelectList.size() > 0) {
            upLoadImage(0,imagSelectList.get(0));
        }
    }
    /**
     * Position of the upload most recently started; both callbacks move on from it to the next
     * image.
     */
    int imagIndex;
    /**
     * 逐张上传
     * 
     * @param index 图片序号
     * @param photoPath 图片路径
     */
    private void upLoadImage(final int index, String photoPath) {
    	imagIndex=index;
        Parameters params = new Parameters();
        params.add("fileParameter", "upfile");
        params.add("file", photoPath);
        params.add("type", "album");//上传类型
        ResponseListener listener = new ResponseListener() {
            public void onStart() {
            }
            
            public void onException(Exception exception) {
                try{
                    showToast("第" + (index + 1) + "张图片上传失败");
                    if(index<imagSelectList.size()-1){
                        upLoadImage(imagIndex+1, imagSelectList.get(imagIndex+1));
                    }else{
                        addWorksForMobile();
                    }
                }catch (Exception e) {
                }
            }
            
            public void onComplete(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String state = object.optString("state");
                    // The state is compared without regard to case; on success the returned url is
                    // stored under this image's position for getPicsJson.
                    if ("SUCCESS".equalsIgnoreCase(state)) {
                        HashMap<Integer, String> map = new HashMap<Integer, String>();
                        map.put(index, object.optString("url"));
                        photoBackUrl.add(map);
                    } else {
                        showToast("第" + (index + 1) + "张图片上传失败");
                    }
                    if (index < imagSelectList.size() - 1) {
                        upLoadImage(imagIndex+1, imagSelectList.get(imagIndex+1));
                    } else {
                        addWorksForMobile();
                    }
                } catch (Exception e) {
                    // A reply that is not JSON counts as a failed upload of this image.
                    onException(e);
                }
                
            }
        };
        HttpTaskManager.getInstance().httpPost("http://aup.example/uploadImgForEdit.php", "", getString(R.string.appid), params, RequestType.BOTH, getString(R.string.secrectKey_passport), listener);
    }
    
    /**
     * Returns true only when the form looks untouched: all texts empty, designer still equal to
     * the prefilled name, no category where one is needed, proj_type still "1", no style and no
     * images. Any true result means no confirmation is needed; an exception also yields true.
     */
    private boolean isUntouched(){
        try{
            String title = workTitle.getText().toString();//项目名称（标题）
            String intro = workIntro.getText().toString();//项目简介
            String city=tv_city.getText().toString();//居住城市
            String design = et_design.getText().toString();//设计单位
            String designer = et_designer.getText().toString();//设计人员
            String area = et_area.getText().toString();//建筑面积
            String height,money;
            if("1".equals(wtype)){//布局
                height = et_height.getText().toString();//层高
                money = et_money.getText().toString();//工程造价
                String stylename = et_workStyle.getText().toString();//设计风格
                // For layout works the height and cost fields also count; the empty if-branch
                // falls through to the image check.
                if("".equals(title)&&"".equals(intro)&&"".equals(city)&&"".equals(design)&&
                        (realName.equals(designer))&&"".equals(area)&&"".equals(money)&&"".equals(height)&&
                        "".equals(categoryItem_id)&&"1".equals(proj_type)&&"".equals(stylename)){
                }else{
                    return false;
                }
            }else if("3".equals(wtype)){//照片布局
                String stylename = et_workStyle.getText().toString();//设计风格
                if("".equals(title)&&"".equals(intro)&&"".equals(city)&&"".equals(design)&&
                        (realName.equals(designer))&&"".equals(area)&&"".equals(categoryItem_id)&&"1".equals(proj_type)&&"".equals(stylename)){
                }else{
                    return false;
                }
            }else{
                String stylename;
                if(isIndoorFix){
                    stylename = tv_workStyle.getText().toString();//设计风格
                    money = et_money.getText().toString();//工程造价
                    // Fixed indoor mode ignores categoryItem_id, because it is preset and never
                    // blank there.
                    if("".equals(title)&&"".equals(intro)&&"".equals(city)&&"".equals(design)&&
                            (realName.equals(designer))&&"".equals(area)&&"".equals(money)&&
                            "1".equals(proj_type)&&"".equals(stylename)){
                    }else{
                        return false;
                    }
                }else{
                    stylename = et_workStyle.getText().toString();//设计风格
                    money = et_money.getText().toString();//工程造价
                    if("".equals(title)&&"".equals(intro)&&"".equals(city)&&"".equals(design)&&
                            (realName.equals(designer))&&"".equals(area)&&"".equals(money)&&"".equals(categoryItem_id)&&
                            "1".equals(proj_type)&&"".equals(stylename)){
                    }else{
                        return false;
                    }
                }
            }
            // Any selected image counts as an edit, even when every text field is empty.
            if(imagSelectList!=null &&imagSelectList.size()>0){
                return false;
            }   
        }catch (Exception e) {
        }
        return true;
    }

    /**
     * 发布作品所需参数
     */
    private String proj_design,designperson,projectbuild,scaleindex,
    			ocountry,ocity,
    			proj_type="1"/*"1图片案例;2图纸案例"*/,design_stylename,residecity;
    private String pics;
    /**
     * Constant values sent with every publish. inout stays "1" (domestic) until the city picker
     * returns something else.
     */
    private String ptype,from="3",inout/*inout:1国内 2国外*/="1",
    				unit="平方米",noreply="0"/*:0=可以回复,1禁止回复"*/,is_sendweibo="0";
    /**
     * Runs from the final upload callback, so it reads the form as it is at that moment, not when
     * submit was tapped.
     */
    private void addWorksForMobile() throws JSONException {
        
        proj_design = et_design.getText().toString();//设计单位
        designperson = et_designer.getText().toString();//设计人员
        projectbuild = et_money.getText().toString();//工程造价
        scaleindex=et_area.getText().toString();//建筑面积
        residecity=tv_city.getText().toString();//居住城市
        if(isIndoorFix){
            // In fixed indoor mode an empty picked style leaves design_stylename with its previous
            // value, which is null until a style has been sent once.
            if(!"".equals(tv_workStyle.getText().toString())){
                design_stylename = tv_workStyle.getText().toString();//设计风格
            }
        }else{
            design_stylename = et_workStyle.getText().toString();//设计风格
        }
        pics = getPicsJson();//把上传成功的图片拼成json字符串
        // getPicsJson returns null when no upload succeeded, and in that case nothing is
        // published.
        if(pics==null){
            showToast("图片上传不成功,请重试");
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return;
        }
        // 默认值
        ptype = categoryItem_id;//工程分类子集
        // The fixed indoor category is sent as wtype "2", whatever the intent supplied.
        if("202010".equals(ptype)){
        	wtype="2";
        }
        // 固定字段
        String uid = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
        String username = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUsername();
        
        Parameters params = new Parameters();
        params.add("uid", uid);//用户id
        params.add("username", username);//用户名
        params.add("subject", subject);//作品标题
        params.add("message", message);//作品简介
        params.add("wtype", wtype);//工程分类 : 1 代表"布局"  2 代表"室内分类"  3 代表"照片布局"
        params.add("ptype", ptype);//工程分类子集、二级分类
        params.add("residecity", residecity);//居住城市
        params.add("proj_design", proj_design);//设计单位
        params.add("designperson", designperson);//设计人员
        params.add("scaleindex", scaleindex);//建筑面积
        params.add("unit", unit);//面积单位
        params.add("design_stylename", design_stylename);//设计风格
        params.add("proj_type", proj_type);//proj_type:类型【1 表示图片类型案例；2 表示图纸类型案例】
        params.add("from", from);
        params.add("pics", pics);//图片json字符串
        params.add("noreply", noreply);
        params.add("is_sendweibo", is_sendweibo);//默认是0,0:不分享；1:分享
        params.add("inout", inout);//inout:1国内 2国外
        // residecity is already in the parameters; abroad works add the country and city taken
        // from the picker.
        if("1".equals(inout)){//是国内
        	try{
        		params.add("residecity", residecity);//居住城市
        	}catch(Exception e){
        		
        	}
        }else{//国外
        	params.add("ocountry", ocountry);//国外国家
        	params.add("ocity", ocity);//居住城市
        }
        // Height is sent only for layout works ("1"), and cost for every type except "3".
        if("1".equals(wtype)){//为"布局"
        	buildheight=et_height.getText().toString();//建筑层高
        	params.add("buildheight", buildheight);//布局
        	params.add("projectbuild", projectbuild);//工程造价
        }else if(!"3".equals(wtype)){//不为"照片布局"
        	params.add("projectbuild", projectbuild);//工程造价
        }
        ResponseListener listener = new ResponseListener() {
            public void onStart() {
            }
            
            public void onException(Exception exception) {
                showToast("发送失败，请重试");
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            
            public void onComplete(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int errno = object.optInt("errNo");
                    // errNo 0 means success: the activity returns RESULT_OK and closes. Any other
                    // value shows the server's msg. The progress dialog is dismissed in both
                    // cases.
                    if (errno == 0) {
                        showToast("作品发布成功");
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        String msg = object.optString("msg");
                        showToast(msg);
                    }
                } catch (Exception e) {
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        HttpTaskManager.getInstance().httpPost(this, PostUrl.T_API, "addWorksForMobile", getString(R.string.appid), params, RequestType.BOTH, listener);
    }
    
    /**
     * 获得上传图片的json
     * 
     * @return
     * @throws JSONException
     */
    private String getPicsJson() throws JSONException {
        if (photoBackUrl.size() == 0) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < photoBackUrl.size(); i++) {
            Iterator<Entry<Integer, String>> entrySet = photoBackUrl.get(i).entrySet().iterator();
            int key = 0;
            String value = "";
            String title;
            Map.Entry<Integer, String> element = entrySet.next();
            key = element.getKey();
            value = element.getValue();
            if (isIndoorFix) {
                TextView tv_indoor_class = (TextView) ll_uploadImag.getChildAt(key).findViewById(R.id.tv_indoor_class);
                title = tv_indoor_class.getText().toString();
            } else {

                EditText editText = (EditText) ll_uploadImag.getChildAt(key).findViewById(R.id.et_describe);
                title = editText.getText().toString();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pic_url", value);
            jsonObject.put("title", title);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
    
    /** 
     * 点击返回键，如果做过编辑，询问是否放弃，否则直接销毁
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!isUntouched()){
                cancel();
            }else{
                this.finish();
            }
            return true;
       }
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Two-button alert: the first button only dismisses the dialog, the second closes the activity
     * without saving. The dialog reference is kept so the first handler can dismiss it.
     */
    private void cancel(){
        dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？",new String []{"取消", "放弃"}, 
        		new  OnClickListener [] {new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }});
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down outside the focused text field the keyboard is hidden; the event is
        // still dispatched normally, so the touched view receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point with the field's bounds in window coordinates. The comparisons
        // are strict, so a touch exactly on an edge counts as outside; a null or non-EditText
        // focus never hides the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                return false;
            }else{
                return true;
            }
        }
        return false;
    }
    
    private void hideSoftInput(IBinder token) {
        // A null token, as from a detached view, is skipped. HIDE_NOT_ALWAYS leaves a keyboard the
        // user opened explicitly on screen.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

/*
 * Loads an existing work from the server by the id passed in the launching Intent, fills an edit
 * form with its fields and image list, and lets the user change text, city, category, style and
 * images before sending an update. Three collections share image state: imagSelectList holds one
 * path or URL per image in display order, photoTitle holds captions with the same indexes, and
 * photoBackUrl collects index-to-remote-URL pairs while uploading. The wtype value and the
 * isIndoorFix flag decide which rows are shown and which caption widget each image row uses.
 * Submitting validates the form, uploads local images one at a time in index order, and only after
 * the last image builds the pics JSON and posts the update.
 */
package com.dranemex.web.ui;

import android.app.Dialog;
import android.content.Context;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改作品
 */
public class EditWork extends BaseActivity implements OnClickListener
{
    private final static String WORKNAME = "addWorkParam";

    /**
     * Id of the work being edited. It is read from the "worksid" Intent extra in initUI and sent
     * both when fetching the work and when saving it.
     */
    private String worksid;

    /**
     * Index the upload chain is working on. Each step continues with imagIndex + 1.
     */
    int imagIndex;

    private EditText et_area, et_height, et_workStyle, et_money, et_design, et_designer;

    private TextView tv_workStyle, tv_back, submit, tv_workClass, tv_city, tv_content_num;

    private EditText workTitle, workIntro;

    private RelativeLayout rl_workClass;

    /**
     * ll_uploadImag holds one inflated row per entry of imagSelectList, in the same order.
     * Captions are read back by child index, so that alignment must hold whenever rows are read.
     */
    private LinearLayout ll_uploadImag, ll_height, ll_money, ll_city;

    private View divider_top, divider_botton;

    private ImageView iv_add_img;

    private CheckBox cb_plan, cb_photo;

    /**
     * Progress dialog created when submit is clicked. Every validation failure and the final save
     * response dismiss it.
     */
    private Dialog progressDialog;

    /**
     * Set to true only by goneView for wtype "202010". When true, image captions come from a fixed
     * list shown in tv_indoor_class and the style comes from tv_workStyle. Otherwise captions are
     * typed into et_describe and the style into et_workStyle.
     */
    private boolean isIndoorFix = false;

    /**
     * Each element is a one-entry map from image index to the URL that will be sent. A remote
     * image adds its existing URL, a successful upload adds the returned URL, and a failed upload
     * adds nothing. Elements are in upload order.
     */
    private List<HashMap<Integer, String>> photoBackUrl = new ArrayList<HashMap<Integer, String>>();

    /**
     * Captions parallel to imagSelectList by index. They are refreshed from the visible rows
     * before the row list is rebuilt, so setUpImag can put the text back.
     */
    private List<String> photoTitle = new ArrayList<String>();

    /**
     * An empty categoryItem_id means no category has been chosen. Both submit and isUntouched test for
     * that.
     */
    private String category_id = "", categoryItem_id = "", category_name = "", city = "";

    /**
     * Style choices for the style picker. They are filled only in the indoor-furniture branch of
     * goneView, so the list is empty otherwise.
     */
    private ArrayList<String> styles = new ArrayList<String>();

    /**
     * Text of the last style picked. It is used to preselect that entry when the picker is
     * reopened.
     */
    private String style = "";

    /**
     * Fixed caption choices offered per image when isIndoorFix is true.
     */
    private ArrayList<String> indoorKinds = new ArrayList<String>();

    private ArrayList<String> imagSelectList = new ArrayList<String>();

    /**
     * Category index last returned by the category picker, or -1 for none. It is passed back as
     * "selectItem" to preselect that entry.
     */
    private int mIndex = -1;

    ByteArrayOutputStream[] baos = null;

    /**
     * The order matters: views must be bound by init before initEvent attaches listeners and
     * before the response handler started by initUI writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_work);
        init();
        initEvent();
        initUI();
        initData();

    }

    /**
     * Binds every view field from activity_edit_work. Nothing here reads data.
     */
    private void init()
    {
        divider_botton = findViewById(R.id.divider_botton);
        divider_top = findViewById(R.id.divider_top);
        ll_money = (LinearLayout) findViewById(R.id.ll_money);
        ll_height = (LinearLayout) findViewById(R.id.ll_height);
        iv_add_img = (ImageView) findViewById(R.id.iv_add_img);
        cb_plan = (CheckBox) findViewById(R.id.cb_plan);
        cb_photo = (CheckBox) findViewById(R.id.cb_photo);
        ll_city = (LinearLayout) findViewById(R.id.ll_city);
        tv_city = (TextView) findViewById(R.id.tv_city);
        rl_workClass = (RelativeLayout) findViewById(R.id.rl_workClass);
        tv_workClass = (TextView) findViewById(R.id.tv_workClass);
        et_workStyle = (EditText) findViewById(R.id.et_work_style);
        tv_workStyle = (TextView) findViewById(R.id.tv_work_style);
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

    /**
     * Requests the work by worksid and fills the form in the response handler. onStart and
     * onException are empty, so a failed request leaves the layout's default, empty fields.
     */
    private void initUI()
    {
        worksid = getIntent().getStringExtra("worksid");
        Parameters params = new Parameters();
        params.add("worksid", worksid);
        ResponseListener listener = new ResponseListener()
        {

            @Override
            public void onStart()
            {

            }

            @Override
            public void onException(Exception exp)
            {

            }

            @Override
            public void onComplete(String response)
            {

                JSONObject jsonObj;
                try
                {
                    jsonObj = new JSONObject(response);

                    // A missing errNo throws JSONException, which is caught below. Any value other
                    // than "0" skips filling the form.
                    String errNo = jsonObj.getString("errNo");
                    if ("0".equals(errNo))
                    {

                        JSONObject json_header = jsonObj.getJSONObject("result");
                        if (json_header != null)
                        {
                            workTitle.setText(json_header.optString("subject"));

                            tv_city.setText(json_header.optString("residecity"));
                            tv_city.setTextColor(getResources().getColor(R.color.fontColorDeep));

                            tv_workClass.setText(json_header.optString("ptype_name"));
                            // Keeping the loaded ptype means an unchanged category is sent back as
                            // it was.
                            categoryItem_id = json_header.optString("ptype");
                            tv_workClass.setTextColor(getResources().getColor(R.color.fontColorDeep));

                            // Example: wtype "2" with ptype "202010" becomes "202010" so goneView
                            // picks the indoor-furniture layout. addWorksForMobile maps ptype
                            // "202010" back to wtype "2" before sending.
                            wtype = json_header.optString("wtype");
                            if (wtype.equals("2") && json_header.optString("ptype").equals("202010"))
                            {
                                wtype = "202010";
                            }
                            // goneView runs before the picture loop so that isIndoorFix is already
                            // set when setUpImag chooses the caption widget for each row.
                            goneView(wtype);
                            et_design.setText(json_header.optString("proj_design"));
                            et_designer.setText(json_header.optString("designperson"));

                            tv_workStyle.setText(json_header.optString("design_stylename"));
                            tv_workStyle.setTextColor(getResources().getColor(R.color.fontColorDeep));
                            et_area.setText(json_header.optString("scaleindex"));
                            et_money.setText(json_header.optString("projectbuild"));

                            et_workStyle.setText(json_header.optString("design_stylename"));
                            et_workStyle.setTextColor(getResources().getColor(R.color.fontColorDeep));

                            et_height.setText(json_header.optString("buildheight"));

                            // The checked-change listeners registered in initEvent fire here. They
                            // set proj_type to "1" for photo or "2" for plan and recolor the
                            // labels, so proj_type follows the loaded value; a missing one keeps
                            // the current proj_type.
                            if ("1".equals(json_header.optString("proj_type", proj_type)))
                            {
                                cb_photo.setChecked(true);
                                cb_plan.setChecked(false);
                            }
                            else
                            {
                               
                                cb_photo.setChecked(false);
                                cb_plan.setChecked(true);
                            }

                            workIntro.setText(json_header.optString("message"));

                            // getJSONArray throws when pic_array is absent. The exception is
                            // caught below, and the fields already set keep their values.
                            JSONArray json_array = json_header.getJSONArray("pic_array");

                            if (json_array != null && json_array.length() > 0)
                            {

                                // Each picture appends its URL and title in step, so captions line
                                // up by index. setUpImag then rebuilds every row, which leaves n
                                // rows for n pictures.
                                for (int i = 0; i < json_array.length(); i++)
                                {
                                    JSONObject jsonObject = json_array.optJSONObject(i);
                                    String text = jsonObject.optString("title");
                                    String pic_Url = jsonObject.optString("imgurl");
                                    imagSelectList.add(pic_Url);
                                    photoTitle.add(text);
                                    // The rebuild reads photoTitle by index, which is why the
                                    // title is added before this call.
                                    setUpImag();
                                }
                            }

                        }

                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // 开始网络请求
        HttpTaskManager.getInstance().httpPost(getString(R.string.works_openapi),
                "getWorksInfoForMobile", getString(R.string.appid), params,
                RequestType.BOTH, getString(R.string.secrectKey_passport),listener);
    }

    /**
     * Sends the main clicks to onClick, swaps hints on focus, shows the title's
     * remaining-character counter, and keeps the two project-type checkboxes mutually exclusive.
     */
    private void initEvent()
    {
        tv_back.setOnClickListener(this);
        ll_city.setOnClickListener(this);
        iv_add_img.setOnClickListener(this);
        rl_workClass.setOnClickListener(this);
        tv_workStyle.setOnClickListener(this);
        submit.setOnClickListener(this);

        // On focus the hint is stored in the view's tag and cleared. On blur it is restored from
        // the tag, which depends on an earlier focus gain having set it.
        workTitle.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {

                EditText textView = (EditText) v;
                if (hasFocus)
                {
                    String hint = workTitle.getHint().toString();
                    textView.setTag(hint);
                    textView.setHint("");
                }
                else
                {
                    String hint = textView.getTag().toString();
                    textView.setHint(hint);
                    // The remaining-character counter is shown only while the title has focus and
                    // is hidden on blur.
                    tv_content_num.setVisibility(View.GONE);
                }
            }
        });

        workTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An empty title uses the smaller dimension so the hint shows small. Any text
                // switches to the title size.
                if (s.length() == 0)
                {
                    workTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimensionPixelSize(R.dimen.smal));
                }
                else
                {
                    workTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimensionPixelSize(R.dimen.project_detail_title));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String string = workTitle.getText().toString();

                if (string != null && !"".equals(string))
                {
                    // Example: with a limit of 22, a 15-character title gives rm = 7 and the
                    // counter shows "7". A 5-character title gives 17, which hides it. Past 22
                    // characters rm goes negative and is shown as is. Empty text leaves the
                    // counter as it was.
                    int length = 22;

                    int rm = length - string.length();

                    if ((rm) <= 10)
                    {
                        tv_content_num.setVisibility(View.VISIBLE);
                        tv_content_num.setText("" + rm);
                    }
                    else
                    {
                        tv_content_num.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Same hint swap as the title field, without a counter.
        workIntro.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText textView = (EditText) v;
                if (hasFocus)
                {
                    String hint = workIntro.getHint().toString();
                    textView.setTag(hint);
                    textView.setHint("");
                }
                else
                {
                    String hint = textView.getTag().toString();
                    textView.setHint(hint);
                }
            }
        });

        // Checking plan unchecks photo and sets proj_type "2". Unchecking plan checks photo, whose
        // listener sets "1". CompoundButton notifies only on an actual state change, so the chain
        // stops once one box is checked, and exactly one stays checked.
        cb_plan.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    cb_photo.setChecked(false);
                    cb_photo.setTextColor(getResources().getColor(R.color.fontColorGray));
                    cb_plan.setTextColor(getResources().getColor(R.color.fontColorDeep));
                    proj_type = "2";
                }
                else
                {
                    cb_photo.setChecked(true);
                }
            }

        });

        // Mirror of the plan listener. Checking photo gives proj_type "1", and unchecking it
        // re-checks plan.
        cb_photo.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    cb_plan.setChecked(false);
                    cb_plan.setTextColor(getResources().getColor(R.color.fontColorGray));
                    cb_photo.setTextColor(getResources().getColor(R.color.fontColorDeep));
                    proj_type = "1";
                }
                else
                {
                    cb_plan.setChecked(true);
                }
            }

        });
    }

    /**
     * Prefills the designer field with the account's real name and keeps it in realName so isUntouched
     * treats that default as untouched. If the work's response is applied after this, its
     * designperson replaces the default.
     */
    private void initData()
    {

        String designerString = ApplicationEx.getInstance().getUserInfo().getPersonHeader()
                .getRealName();
        if (designerString != null && !"".equals(designerString))
        {
            et_designer.setText(designerString);
            realName = designerString;
        }

    }

    /**
     * Shows rows by work type. "1" shows category, height, budget and both dividers. "3" shows
     * category only. Any other value hides height. "202010" also hides the category row, switches
     * to the fixed style and caption lists and sets isIndoorFix. Other values show the category
     * row and free-text style.
     */
    private void goneView(String wtype)
    {
        if ("1".equals(wtype))
        {
            rl_workClass.setVisibility(View.VISIBLE);
            ll_height.setVisibility(View.VISIBLE);
            ll_money.setVisibility(View.VISIBLE);
            divider_top.setVisibility(View.VISIBLE);
            divider_botton.setVisibility(View.VISIBLE);

        }
        else if ("3".equals(wtype))
        {
            rl_workClass.setVisibility(View.VISIBLE);
            ll_money.setVisibility(View.GONE);
            ll_height.setVisibility(View.GONE);
            divider_top.setVisibility(View.GONE);
            divider_botton.setVisibility(View.GONE);

        }
        else
        {
            ll_height.setVisibility(View.GONE);
            divider_botton.setVisibility(View.GONE);
            // 室内家具
            if ("202010".equals(wtype))
            {
                // Forcing the category id lets submit's category check pass and makes ptype
                // "202010" when saving.
                categoryItem_id = "202010";
                divider_top.setVisibility(View.GONE);
                rl_workClass.setVisibility(View.GONE);
                et_workStyle.setVisibility(View.GONE);
                tv_workStyle.setVisibility(View.VISIBLE);
                tv_workStyle.setHint("风格");
                // The lists are appended to on each call. initUI calls this once per loaded
                // response.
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
            }
            else
            {
                et_workStyle.setVisibility(View.VISIBLE);
                tv_workStyle.setVisibility(View.GONE);
                rl_workClass.setVisibility(View.VISIBLE);
                isIndoorFix = false;
            }
        }
    }

    /**
     * All clicks registered in initEvent arrive here and are told apart by view id.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_back:
                hideSoftInput(v);
                // isUntouched returns true only when the form holds nothing beyond its defaults. False
                // means there is content to lose, so a confirmation is shown first.
                if (!isUntouched())
                {
                    cancel();
                }
                else
                {
                    finish();
                }

                break;
            case R.id.ll_city:
                hideSoftInput(v);
                // Example: inout "1" (domestic) gives index 0 and "2" (foreign) gives 1. A value
                // that cannot be parsed leaves 0.
                int countryIndex = 0;
                try
                {
                    countryIndex = Integer.valueOf(inout) - 1;
                }
                catch (Exception e)
                {
                }
                Intent areaClass = new Intent(this, WorkLocalCity.class);
                areaClass.putExtra("countryIndex", countryIndex);
                // Request code 19 is handled in onActivityResult and sets the city or country.
                startActivityForResult(areaClass, ActivityRequestCode.REQUEST_COUNTRY_OR_CITY);
                break;

            case R.id.rl_workClass:

                // Captions are saved before leaving so they can be put back if the rows are
                // rebuilt when the category comes back.
                updesc();
                hideSoftInput(v);
                Intent workClass = new Intent(this, PublishListView.class);
                workClass.putExtra("flag", 20);
                // Passes the current wtype and the previous selection so the picker can list and
                // preselect categories.
                workClass.putExtra("id", wtype);
                workClass.putExtra("selectItem", mIndex);
                startActivityForResult(workClass, ActivityRequestCode.REQUEST_WORK_CLASS);

                break;
            case R.id.tv_work_style:
                hideSoftInput(v);
                Intent styleClass = new Intent(this, PublishListView.class);
                styleClass.putExtra("flag", 32);
                styleClass.putStringArrayListExtra("item", styles);
                // Example: with style "中式" the loop finds index 2 and preselects it. No match or
                // an empty list sends -1.
                int index = -1;
                for (int i = 0; i < styles.size(); i++)
                {
                    if (style.equals(styles.get(i)))
                    {
                        index = i;
                    }
                }
                styleClass.putExtra("selectItem", index);

                startActivityForResult(styleClass, ActivityRequestCode.REQUEST_WORK_STYLE);
                break;
            case R.id.iv_add_img:
                // The album's shared static selection is cleared first, so the result contains
                // only images picked this time. They are appended to the existing ones in
                // onActivityResult.
                BlogAdapter.mSelectedImage.clear();
                // Saves the typed captions, which setUpImag restores after the new images are
                // added.
                updesc();
                Intent intent = new Intent(this, BlogPhotoAlbum.class);
                startActivityForResult(intent, ActivityRequestCode.REQUEST_PHOTO_TYPE);

                break;
            case R.id.tv_submit:
                hideSoftInput(v);
                // The dialog must exist before submit, because every branch of submit and the
                // upload chain dismisses it.
                progressDialog = ActivityUtils.alertProgress(this);
                // 点击发布；
                submit();

                break;
            default:
                break;
        }

    }

    /**
     * 记录增加的图片的描述
     */
    private void updesc()
    {
        // Rebuilds photoTitle from the rows. Row i is assumed to belong to imagSelectList entry i,
        // and the caption widget read depends on isIndoorFix.
        photoTitle.clear();

        for (int i = 0; i < imagSelectList.size(); i++)
        {

            if (isIndoorFix)
            {
                TextView textView = (TextView) ll_uploadImag.getChildAt(i).findViewById(
                        R.id.tv_indoor_class);
                photoTitle.add(textView.getText().toString());
            }
            else
            {
                EditText editText = (EditText) ll_uploadImag.getChildAt(i).findViewById(
                        R.id.et_describe);
                photoTitle.add(editText.getText().toString());
            }

        }

    }

    /**
     * 
     * 点击发布
     */
    private void submit()
    {
        // Checks run in a fixed order: at least one image, a title, a city, a category (skipped
        // when isIndoorFix), then an introduction. The first failure shows a message and dismisses
        // the progress dialog.
        subject = workTitle.getText().toString();
        message = workIntro.getText().toString();

        if (imagSelectList.size() <= 0)
        {
            showToast("你还没有增加图片");
            progressDialog.dismiss();
        }
        else if ("".equals(subject))
        {
            showToast("作品名称不能为空");
            progressDialog.dismiss();
        }
        else if ("".equals(tv_city.getText().toString()))
        {
            showToast("所在地不能为空");
            progressDialog.dismiss();
        }
        else if ("".equals(categoryItem_id))
        {
            if (!isIndoorFix)
            {
                showToast("工程分类不能为空");
                progressDialog.dismiss();
            }

        }
        else if ("".equals(message))
        {
            showToast("作品介绍不能为空");
            progressDialog.dismiss();
        }

        else
        {
            // Every check passed, so the upload chain starts. It ends in addWorksForMobile.
            sendEveryPic();
        }
    }

    /**
     * 添加图片到布局
     */
    private void setUpImag()
    {
        // Clears and re-inflates one row per image, then restores captions from photoTitle by
        // index. Callers refresh photoTitle first (updesc or the remove handler), otherwise typed
        // captions are lost.
        ll_uploadImag.removeAllViews();
        DisplayMetrics dm = new DisplayMetrics();
        // Fixed 512×384 target size passed to the bitmap decode below instead of the real screen
        // metrics.
        dm.widthPixels = 512;
        dm.heightPixels = 384;
        for (int i = 0; i < imagSelectList.size(); i++)
        {

            // 添加子类布局
            View v2 = getLayoutInflater().inflate(R.layout.publish_work_listview_item, null);
            final TextView tv_describe = (TextView) v2.findViewById(R.id.tv_indoor_class);
            final EditText et_describe = (EditText) v2.findViewById(R.id.et_describe);
            // Row index captured by the click handlers. Every removal rebuilds all rows, so the
            // captured indexes always match the current list.
            final int index = i;
            ImageView imageView = (ImageView) v2.findViewById(R.id.photo_img_view);
            if (isIndoorFix)
            {

                tv_describe.setVisibility(View.VISIBLE);
                et_describe.setVisibility(View.GONE);
                tv_describe.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Opens the fixed caption list. indoorIndex travels with the request so
                        // the result (code 33) is written into this row.
                        Intent intent = new Intent(EditWork.this, PublishListView.class);
                        intent.putStringArrayListExtra("item", indoorKinds);
                        intent.putExtra("indoorIndex", index);
                        intent.putExtra("flag", 33);
                        startActivityForResult(intent, ActivityRequestCode.REQUEST_WORK_INDOOR);
                    }
                });

            }
            else
            {

                tv_describe.setVisibility(View.GONE);
                et_describe.setVisibility(View.VISIBLE);
                // Same hint swap as the title field, applied to each free-text caption.
                et_describe.setOnFocusChangeListener(new OnFocusChangeListener()
                {
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        EditText textView = (EditText) v;
                        if (hasFocus)
                        {
                            String hint = textView.getHint().toString();
                            textView.setTag(hint);
                            textView.setHint("");
                        }
                        else
                        {
                            String hint = textView.getTag().toString();
                            textView.setHint(hint);
                        }
                    }
                });

            }

            ImageView iv_remove = (ImageView) v2.findViewById(R.id.iv_remove);
            ImageUtils.decodeBitmapFromFile(imagSelectList.get(i), dm);
            // Disk-cached, ARGB_4444 (two bytes per pixel) decoding, with the loadfail drawable
            // for an empty URI or a failed load.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.ARGB_4444).showImageForEmptyUri(R.drawable.loadfail)
                    .showImageOnFail(R.drawable.loadfail).build();
            String pic_url = null;
            // 本地图片加上 file:// 前缀
            if (imagSelectList.get(i).startsWith("/"))
            {
                pic_url = "file://" + imagSelectList.get(i);
            }
            else
            {
                pic_url = imagSelectList.get(i);
            }

            ImageLoader.getInstance().displayImage(pic_url, imageView, options, null);// 第一张图片参数为网址
            imageView.setScaleType(ScaleType.CENTER_CROP);
            ll_uploadImag.addView(v2);// 把子类view对象添加到父类
            // Removes the image and its row at the same index. The remaining rows shift down so
            // that row i matches entry i again, and their captions are copied into photoTitle
            // before the rebuild. If reading fails, all captions are dropped.
            iv_remove.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    imagSelectList.remove(index);
                    ll_uploadImag.removeViewAt(index);
                    photoTitle.clear();
                    try
                    {
                        for (int i = 0; i < imagSelectList.size(); i++)
                        {
                            if (isIndoorFix)
                            {
                                TextView tv_textView = (TextView) ll_uploadImag.getChildAt(i)
                                        .findViewById(R.id.tv_indoor_class);
                                photoTitle.add(tv_textView.getText().toString());
                            }
                            else
                            {
                                EditText editText = (EditText) ll_uploadImag.getChildAt(i)
                                        .findViewById(R.id.et_describe);
                                photoTitle.add(editText.getText().toString());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        photoTitle.clear();
                    }
                    setUpImag();
                }
            });

            // Images added after the last caption save have no entry in photoTitle and keep an
            // empty caption.
            if (i < photoTitle.size())
            {
                if (isIndoorFix)
                {
                    tv_describe.setText(photoTitle.get(i));
                }
                else
                {
                    et_describe.setText(photoTitle.get(i));
                }
            }

        }

    }

    /**
     * Dispatches on request code: 0x01 is the album, 19 the city, 20 the category, 33 an image's
     * fixed caption, and anything else is treated as the style picker (32).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ActivityRequestCode.REQUEST_PHOTO_TYPE)
        {
            if (resultCode == RESULT_OK)
            {

                // New picks go after the existing images. The rebuild restores captions saved by
                // updesc when the album was opened.
                for (int i = 0; i < BlogAdapter.mSelectedImage.size(); i++)
                {
                    imagSelectList.add(BlogAdapter.mSelectedImage.get(i).getPhotoPath());
                }

                setUpImag();
            }

        }
        else if (requestCode == ActivityRequestCode.REQUEST_COUNTRY_OR_CITY)
        {
            if (resultCode == RESULT_OK)
            {
                // "1" means a domestic city name stored in residecity. "2" means a foreign pick:
                // only the country name is returned, and it fills both ocountry and ocity.
                inout = data.getStringExtra("inout");
                if ("1".equals(inout))
                {
                    city = data.getStringExtra("cityName");
                    tv_city.setText(city);
                    residecity = city;
                    tv_city.setTextColor(getResources().getColor(R.color.fontColorDeep));
                }
                else if ("2".equals(inout))
                {
                    ocountry = data.getStringExtra("countryName");
                    ocity = ocountry;
                    tv_city.setText(ocountry);
                    tv_city.setTextColor(getResources().getColor(R.color.fontColorDeep));
                }
            }

        }
        else if (requestCode == ActivityRequestCode.REQUEST_WORK_CLASS)
        {
            if (resultCode == RESULT_OK)
            {

                int index = data.getIntExtra("index", -1);
                // mIndex takes the returned index even when it is -1.
                mIndex = index;
                if (index != -1)
                {
                    // 如果是软装家具则不显示分类
                    if (!isIndoorFix)
                    {
                        categoryItem_id = data.getStringExtra("categoryItem_id");
                        category_name = data.getStringExtra("category_name");
                        tv_workClass.setText(category_name);
                        tv_workClass.setTextColor(getResources().getColor(R.color.fontColorDeep));
                        // 如果还有图片没有提交的话
                        if (ll_uploadImag.getChildCount() > 0)
                        {
                            // Rebuilding restores the captions saved by updesc before the picker
                            // opened.
                            setUpImag();
                        }
                    }
                }
            }
        }
        else if (requestCode == ActivityRequestCode.REQUEST_WORK_INDOOR)
        {

            // This branch checks only that data is present, not the result code. The returned
            // caption goes straight into row indoorIndex.
            if (data != null)
            {
                int indoorIndex = data.getIntExtra("indoorIndex", -1);
                String indoorClass = data.getStringExtra("indoorClass");
                if (indoorIndex != -1)
                {
                    TextView textView = (TextView) ll_uploadImag.getChildAt(indoorIndex).findViewById(
                            R.id.tv_indoor_class);
                    textView.setText(indoorClass);

                }

            }
        }
        else
        {
            // RESULT_OK here requires a data Intent. The style goes into the widget that is
            // visible for the current layout.
            if (resultCode == RESULT_OK)
            {
                int index = data.getIntExtra("index", -1);
                if (index != -1)
                {
                    style = data.getStringExtra("workstyle");

                    if (isIndoorFix)
                    {
                        tv_workStyle.setText(style);
                        // The indoor style is shown in a TextView and recolored to mark it as set.
                        tv_workStyle.setTextColor(getResources().getColor(R.color.BgDeep));
                    }
                    else
                    {

                        et_workStyle.setText(style);
                    }

                }
            }
        }

    }

    // 上传图片字段
    private String pics,
    // 上传作品的标题
            subject,
            // 上传作品的描述
            message,
            // 作品分类
            wtype,
            // 工程类型
            ptype,
            // 设计单位
            proj_design,
            // 设计师
            designperson,
            // 风格
            design_stylename,
            // 建筑面积
            scaleindex,
            // 项目预算
            projectbuild,
            // 城市
            residecity,
            // 建造高度
            buildheight,
            // 国内还是国外
            inout = "1",
            // 单位
            unit = "平方米",
            // 上传从哪里来;
            from = "3",
            // proj_type = "1" 是图片，
            // proj_type = "2" 是效果图
            proj_type = "1",
            noreply = "0",
            // 是否发布微博
            is_sendweibo = "0",
            // 国外的国家和城市
            ocountry, ocity,
            // 真实的用户名
            realName = "";

    // 上传带文字的图片
    private void sendEveryPic()
    {

        // submit has already ensured at least one image, so the chain always starts at index 0.
        // The URLs of an earlier submit that was not saved are dropped first.
        photoBackUrl.clear();
        if (imagSelectList.size() > 0)

        {
            upLoadImage(0, imagSelectList.get(0));
        }

    }

    /**
     * 上传图片
     */
    private void upLoadImage(final int index, String photoPath)
    {
        // Processes one image and moves to the next only after it finishes, so uploads run
        // strictly in index order.
        imagIndex = index;
        // A path not starting with "/" (a local file) is an existing server URL. It is recorded as is,
        // with no request.
        if (!photoPath.startsWith("/"))
        {
            HashMap<Integer, String> map = new HashMap<Integer, String>();
            map.put(index, photoPath);
            photoBackUrl.add(map);
            // Example: three remote images go 0 → 1 → 2. At index 2, size 3 > 3 is false, so the
            // update is sent.
            if (imagSelectList.size() > imagIndex + 1)
            {
                upLoadImage(imagIndex + 1, imagSelectList.get(imagIndex + 1));
            }
            else
            {

                try
                {
                    addWorksForMobile();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
            return;

        }

        // Request for one local file: the file path plus the field name and type values the upload
        // call takes.
        Parameters params = new Parameters();
        params.add("fileParameter", "upfile");
        params.add("file", photoPath);
        params.add("type", "album");
        ResponseListener listener = new ResponseListener()
        {
            @Override
            public void onStart()
            {

            }

            // A failed upload is reported with a 1-based number and the chain continues. The image
            // gets no photoBackUrl entry, so it is left out of pics.
            @Override
            public void onException(Exception exp)
            {
                try
                {
                    showToast("第" + (index + 1) + "张图片上传失败");
                    if (index < imagSelectList.size() - 1)
                    {

                        // imagIndex equals index here because only one upload is in progress at a
                        // time.
                        upLoadImage(imagIndex + 1, imagSelectList.get(imagIndex + 1));

                    }

                    else if (index == imagSelectList.size() - 1)
                    {
                        // 添加数据到服务器
                        addWorksForMobile();
                    }

                }
                catch (Exception e)
                {
                }

            }

            @Override
            public void onComplete(String response)
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    // The upload counts as successful only when state equals "SUCCESS", ignoring
                    // case. The returned url is then stored under this image's index.
                    String state = object.optString("state");
                    // 上传图片成功
                    if ("SUCCESS".equalsIgnoreCase(state))
                    {

                        HashMap<Integer, String> map = new HashMap<Integer, String>();
                        map.put(index, object.optString("url"));
                        photoBackUrl.add(map);

                    }
                    else
                    {
                        showToast("第" + (index + 1) + "张图片上传失败");
                    }

                    // Success or not, the chain goes on to the next image, and after the last one
                    // it sends the update.
                    if (index < imagSelectList.size() - 1)
                    {

                        upLoadImage(imagIndex + 1, imagSelectList.get(imagIndex + 1));

                    }

                    else
                    {
                        // 添加数据到服务器
                        addWorksForMobile();

                    }
                }
                catch (Exception e)
                {
                }

            }
        };

        // Posts the file to the image upload endpoint. The chain continues only from this
        // listener's callbacks.
        HttpTaskManager.getInstance().httpPost("http://aup.example/uploadImgForEdit.php", "", getString(R.string.appid),params, RequestType.BOTH,getString(R.string.secrectKey_passport), listener);

    }

    /**
     * 判断false 就是 需要去编辑
     */
    private boolean isUntouched()
    {

        // Returns true when the form is untouched: text fields empty, designer equal to the
        // default realName, proj_type "1", no category, empty style and no images. Any difference
        // returns false, and an exception falls through to true. The fields compared depend on
        // wtype, matching the rows goneView shows.
        try
        {

            String title = workTitle.getText().toString();
            String intro = workIntro.getText().toString();
            String city = tv_city.getText().toString();
            String design = et_design.getText().toString();
            String designer = et_designer.getText().toString();
            String area = et_area.getText().toString();
            // Type "1" also compares height and budget, because those rows are visible for it.
            if ("1".equals(wtype))
            {
                String height = et_height.getText().toString();
                String money = et_money.getText().toString();
                String stylename = et_workStyle.getText().toString();
                if (("".equals(title)) && ("".equals(intro)) && ("".equals(city))
                        && ("".equals(design)) && realName.equals(designer) && ("".equals(area))
                        && ("".equals(money)) && ("".equals(height)) && ("".equals(categoryItem_id))
                        && ("1".equals(proj_type)) && ("".equals(stylename)))
                {

                }
                else
                {
                    return false;
                }
            }
            else if ("3".equals(wtype))
            {
                String stylename = et_workStyle.getText().toString();

                if (("".equals(title)) && ("".equals(intro)) && ("".equals(city))
                        && ("".equals(design)) && realName.equals(designer) && ("".equals(area))
                        && ("".equals(categoryItem_id)) && ("1".equals(proj_type))
                        && ("".equals(stylename)))
                {

                }
                else
                {
                    return false;
                }

            }
            else
            {
                String stylename = et_workStyle.getText().toString();
                String money = et_money.getText().toString();
                // In the indoor layout the style is read from the TextView. The category is not
                // compared because goneView fixes it to "202010".
                if (isIndoorFix)
                {
                    stylename = tv_workStyle.getText().toString();

                    if (("".equals(title)) && ("".equals(intro)) && ("".equals(city))
                            && ("".equals(design)) && realName.equals(designer) && ("".equals(area))
                            && ("".equals(money)) && ("1".equals(proj_type))
                            && ("".equals(stylename)))
                    {

                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    if (("".equals(title)) && ("".equals(intro)) && ("".equals(city))
                            && ("".equals(design)) && realName.equals(designer) && ("".equals(area))
                            && ("".equals(money)) && ("".equals(categoryItem_id))
                            && ("1".equals(proj_type)) && ("".equals(stylename)))
                    {

                    }
                    else
                    {
                        return false;
                    }
                }

            }
            // 如果图片也没有则返回true
            if (imagSelectList != null && imagSelectList.size() > 0)
            {
                // Even when every field matches its default, any image counts as content to lose.
                return false;
            }
        }
        catch (Exception e)
        {
        }

        return true;

    }

    /**
     * Builds and sends the update from the current field values plus the URLs gathered by the
     * upload chain. It runs only after the last image has been processed.
     */
    private void addWorksForMobile() throws JSONException
    {

        proj_design = et_design.getText().toString();
        designperson = et_designer.getText().toString();
        projectbuild = et_money.getText().toString();
        scaleindex = et_area.getText().toString();
        residecity = tv_city.getText().toString();
        // In the indoor layout an empty style TextView leaves design_stylename at whatever value
        // it held before.
        if (isIndoorFix)
        {

            if (!"".equals(tv_workStyle.getText().toString()))
            {
                design_stylename = tv_workStyle.getText().toString();
            }
        }
        else
        {
            design_stylename = et_workStyle.getText().toString();
        }

        // A null result means no image produced a URL, so the progress dialog is closed and
        // nothing is sent.
        pics = getPicsJson();
        if (pics == null)
        {
            showToast("图片上传不成功,请重试");
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            return;
        }
        ptype = categoryItem_id;
        // Reverses the mapping in initUI: ptype "202010" is sent with wtype "2".
        if ("202010".equals(ptype))
        {
            wtype = "2";
        }
        // The user's uid and username are sent with every update.
        String uid = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid();
        String username = ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUsername();
        Parameters params = new Parameters();
        params.add("uid", uid);
        params.add("worksid", worksid);
        params.add("username", username);
        params.add("subject", subject);
        params.add("message", message);
        params.add("wtype", wtype);
        params.add("ptype", ptype);

        params.add("residecity", residecity);
        params.add("proj_design", proj_design);
        params.add("designperson", designperson);
        params.add("scaleindex", scaleindex);
        params.add("unit", unit);
        params.add("design_stylename", design_stylename);
        params.add("proj_type", proj_type);
        params.add("from", from);
        params.add("pics", pics);
        params.add("noreply", noreply);
        params.add("is_sendweibo", is_sendweibo);
        params.add("inout", inout);
        // Domestic works add residecity again, while foreign works add the country stored in
        // ocountry and ocity.
        if ("1".equals(inout))
        {
            try
            {
                params.add("residecity", residecity);
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            params.add("ocountry", ocountry);
            params.add("ocity", ocity);
        }

        // Type-specific fields match the visible rows: "1" sends height and budget, "3" sends
        // neither, and any other type sends only budget.
        if ("1".equals(wtype))
        {
            buildheight = et_height.getText().toString();
            params.add("buildheight", buildheight);
            params.add("projectbuild", projectbuild);
        }

        else if (!"3".equals(wtype))
        {
            params.add("projectbuild", projectbuild);
        }
        ResponseListener listener = new ResponseListener()
        {

            @Override
            public void onStart()
            {

            }

            // A transport failure keeps the activity open so the user can submit again.
            @Override
            public void onException(Exception exp)
            {
                showToast("发布失败，请重试");

                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onComplete(String response)
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    // optInt returns 0 when errNo is absent or not numeric, so such a response is
                    // also treated as success. Success sets RESULT_OK and finishes. Otherwise the
                    // server's msg is shown.
                    int errorCode = object.optInt("errNo");
                    if (errorCode == 0)
                    {
                        showToast("作品发布成功");
                        // 设置返回的结果码
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        String msg = object.optString("msg");
                        showToast(msg);

                    }

                }
                catch (Exception e)
                {
                }
                // The dialog is closed on every completed response, whichever branch ran.
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        };

        // The update goes through the shared HTTP manager with this activity as context and the
        // "updateWorksForMobile" method name.
        HttpTaskManager
                .getInstance()
                .httpPost(
                        this,
                        PostUrl.T_API,
                        "updateWorksForMobile",
                        getString(R.string.appid),
                        params,
                        RequestType.BOTH,listener);

    }

    /**
     * Builds a JSON array of {pic_url, title}, one object per recorded URL in upload order, with
     * the title read live from the row at the stored index. Example: if image 1 of 3 failed,
     * [{0:u0},{2:u2}] gives two objects with the captions of rows 0 and 2. Returns null when
     * nothing was recorded.
     */
    private String getPicsJson() throws JSONException
    {
        if (photoBackUrl.size() != 0)
        {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < photoBackUrl.size(); i++)
            {
                String titleString = null;
                Set<java.util.Map.Entry<Integer, String>> entrySet = photoBackUrl.get(i).entrySet();

                // Each map was created with exactly one entry, so the first entry is the whole
                // record.
                java.util.Map.Entry<Integer, String> element = entrySet.iterator().next();
                int key = element.getKey();
                String value = element.getValue();

                if (isIndoorFix)
                {
                    TextView tv_indoor_class = (TextView) ll_uploadImag.getChildAt(key)
                            .findViewById(R.id.tv_indoor_class);
                    titleString = tv_indoor_class.getText().toString();

                }
                else
                {
                    EditText editText = (EditText) ll_uploadImag.getChildAt(key).findViewById(
                            R.id.et_describe);
                    titleString = editText.getText().toString();
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("pic_url", value);
                jsonObject.put("title", titleString);
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * 处理手机的回退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back runs the same unsaved-content check as the back button in the title bar: confirm if
        // there is content, otherwise finish. The key is consumed, so nothing else finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            if (!isUntouched())
            {
                cancel();
            }
            else
            {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancel()
    {
        // Two-button confirmation. "取消" closes the dialog and keeps editing, and "放弃" finishes the
        // activity, discarding the changes.
        dialog = Dialogs.Alert(this, null, "要放弃编辑的内容吗？",
                new String[] {
                        "取消", "放弃"
                }, new OnClickListener[] {
                        new OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                dialog.dismiss();

                            }
                        }, new OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                finish();
                            }
                        }
                });

    }

    // 为了实现点击空白区域隐藏软键盘；
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only ACTION_DOWN is checked, and the event is always passed on afterwards, so touches
        // still reach their views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {

            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev))
            {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when an EditText has focus and the touch falls outside its bounds in
     * window coordinates.
     */
    private boolean isShouldHideInput(View v, MotionEvent event)
    {
        if (v != null && (v instanceof EditText))
        {
            int[] location = {
                    0, 0
            };
            v.getLocationInWindow(location);
            // Example: an EditText at (40, 200) sized 300×60 spans x 40–340 and y 200–260. A touch
            // at (100, 230) keeps the keyboard, while (100, 300) hides it. The comparisons are
            // strict, so a touch exactly on an edge counts as outside.
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom)
            {
                // 点击EditText的事件，忽略它。
                return false;
            }
            else
            {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    private void hideSoftInput(IBinder token)
    {
        // A view with no window token has nothing to hide the keyboard from, so the call is
        // skipped.
        if (token != null)
        {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

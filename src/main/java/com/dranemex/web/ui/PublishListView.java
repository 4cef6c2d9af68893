/*
 * Shows a single-choice list whose contents and result keys depend on the integer "flag" extra of
 * the launching intent, and hands the picked row back to the caller through setResult before
 * finishing. init reads the flag and fills itemList from the intent, or for flag 20 from a
 * getCategory request. initEvent maps each flag to its own set of result extras, and initData
 * attaches WorkItemAdapter, which renders itemList and ticks the row at selectItem. For flag 19
 * with isCity the choice takes two taps: backData keeps the first pick while getCity swaps
 * itemList for the next level. For flag 21 an input row lets the user create an entry through
 * createHomeclass, which appends the server's answer to the list.
 */
package com.dranemex.web.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.entity.Category;
import com.dranemex.web.entity.CategoryItem;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品发布列表
 */
@SuppressLint("ResourceAsColor")
public class PublishListView extends BaseActivity implements View.OnClickListener {
    /**
     * Rows shown by the adapter. init and getCity replace this reference with another list rather
     * than copying into it, which works because the adapter reads the field again on every call.
     */
    private ArrayList<String> itemList = new ArrayList<String>();
    private ListView listView;
    private TextView tv_back;//返回
    private PullToRefreshListView other_contacts;
    private TextView tv_other_back;
    private PopupWindow popup;
    private View popView;
    private TextView tv_chat_title;
    private ArrayList<String> province = new ArrayList<String>();
    /**
     * Mode taken from the intent's "flag" extra. It stays -1 when the extra is absent, so no list
     * is loaded and the click switch falls through to default.
     */
    private int flag = -1;
    private WorkItemAdapter workItemAdapter;
    /**
     * Text built up across the two city taps. It is reset to "" whenever a result is sent or a
     * city request reports an error, so the next tap is treated as a first-level tap again.
     */
    private String backData = "";
    /**
     * True from a first-level city tap until getCity's answer; taps in between are ignored.
     */
    private boolean cityLoading;
    /**
     * Row index that getView ticks. The value -1 ticks no row.
     */
    private int selectItem = -1;
    /**
     * Read only for flag 33 and put back unchanged into the result extras.
     */
    private int indoorIndex = -1;
    private String classify_name="";
    private EditText et_classify_add;//添加分类编辑框
    private TextView tv_classify_add;//添加分类
    private TextView tv_list_title;//列表标题

    List<Category> categories = new ArrayList<Category>();
    private String category_id = "";
    /**
     * Filled only for flag 20. Entry i holds the id and name of row i of itemList, so a click
     * position indexes both lists.
     */
    private ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
    private ArrayList<String> categoryItemNames = new ArrayList<String>();
    private String id = "";
    /**
     * Used only for flag 19 and defaults to true when the extra is missing. When false, one tap
     * returns the row directly.
     */
    private boolean isCity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_work_list_view);
        // The order matters: initEvent attaches listeners to views that init looks up. initData
        // then creates the adapter that later callbacks notify.
        init();
        initEvent();
        initData();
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

    private void init() {
        tv_list_title = (TextView) findViewById(R.id.tv_list_title);
        tv_back = (TextView) findViewById(R.id.tv_back);
        listView = (ListView) findViewById(R.id.lv_listView);
        et_classify_add=  (EditText) findViewById(R.id.et_classify_add);//添加分类编辑框
        tv_classify_add= (TextView) findViewById(R.id.tv_classify_add);//添加分类
        Intent intent = getIntent();
        if (intent != null && !"".equals(intent)) {
            flag = intent.getIntExtra("flag", -1);
            switch (flag){
                case 19://城市选择
                    // Only city mode reads isCity. It ships its list in "item" but sends no
                    // selectItem, so no row is ticked.
                    isCity = intent.getBooleanExtra("isCity", true);
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    break;
                case 20://作品分类
                    itemList.clear();
                    id = intent.getStringExtra("id");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.work_category));
                    // Unlike the other modes, the rows come from the server, and itemList and
                    // categoryItems are filled when the response arrives.
                    getCategory(id);
                    break;

                case 21://博客分类
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    // Only the blog-category mode shows the add field and its button.
                    et_classify_add.setVisibility(View.VISIBLE);
                    tv_classify_add.setVisibility(View.VISIBLE);
                    tv_list_title.setText(getString(R.string.blog_classify));
                    break;
                case 22://博客从业年限
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.blog_profess));
                    break;
                case 23://隐私设置
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.blog_private));
                    break;
                case 32://作品类型
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.work_style));
                    break;
                case 33://室内风格
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    // This mode reads indoorIndex instead of selectItem, so getView ticks no row.
                    indoorIndex = intent.getIntExtra("indoorIndex",-1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.work_style));
                    break;
                case 34://贴子分类
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.post_class));
                    break;
                case 35://所在国家
                    itemList.clear();
                    itemList = intent.getStringArrayListExtra("item");
                    selectItem = intent.getIntExtra("selectItem", -1);
                    et_classify_add.setVisibility(View.GONE);
                    tv_classify_add.setVisibility(View.GONE);
                    tv_list_title.setText(getString(R.string.work_city));
                    break;
                default:
                    break;
            }
        }
    }


    private void initEvent() {
        tv_back.setOnClickListener(this);
        tv_classify_add.setOnClickListener(this);

        // Each mode returns different extra keys. Most send "index" (the clicked position) plus
        // the row text, and every branch clears backData before finishing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (flag) {
                    case 19://城市选择
                        if (isCity){
                            // An empty backData means this is the first tap at the top level.
                            if ("".equals(backData)) {
                                backData = itemList.get(position) + " ";
                                // 前32项选中后继续加载下一级城市列表
                                if (position < 32){
                                    // The next level's id is the row position plus one, so tapping
                                    // row 0 requests id 1. The pick stays in backData with a
                                    // trailing space and the screen stays open for the second tap.
                                    cityLoading = true;
                                    getCity(position + 1);
                                }else {
                                    // Rows at position 32 or later return at once, giving only the
                                    // first-level name with its trailing space and no "position"
                                    // extra.
                                    Intent intent = new Intent();
                                    intent.putExtra("countryOrCity", backData);
                                    setResult(RESULT_OK, intent);
                                    backData = "";
                                    finish();
                                }
                            } else if (!cityLoading) {
                                // This is the second tap. A first pick "A " plus row "B" gives "A
                                // B", and "position" is the index within the second-level list.
                                backData += itemList.get(position);
                                Intent intent = new Intent();
                                intent.putExtra("countryOrCity", backData);
                                intent.putExtra("position", position);
                                setResult(RESULT_OK, intent);
                                backData = "";
                                finish();
                            }
                        } else {
                            // In non-city mode a single tap returns the row text and its position.
                            Intent intent = new Intent();
                            backData = itemList.get(position);
                            intent.putExtra("countryOrCity", backData);
                            intent.putExtra("position", position);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                    case 20://作品分类
                        Intent made_intent = new Intent();
                        made_intent.putExtra("index", position);
                        made_intent.putExtra("category_id", category_id);
                        // This lookup relies on categoryItems staying index-aligned with itemList,
                        // which getCategory keeps by adding to both in the same step.
                        made_intent.putExtra("categoryItem_id", categoryItems.get(position).getClass_id());
                        made_intent.putExtra("category_name", categoryItems.get(position).getClass_name());
                        PublishListView.this.setResult(RESULT_OK, made_intent);
                        backData = "";
                        finish();
                        break;
                    // Flags 21, 22 and 23 all return the text under the same "blogClass" key, so
                    // only the caller's request tells them apart.
                    case 21://博客分类
                        Intent intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("blogClass",backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 22://博客从业年限
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("blogClass",backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 23://隐私设置
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("blogClass",backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 32://作品类型
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("workstyle", backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 33://室内风格
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("indoorIndex", indoorIndex);
                        intent.putExtra("indoorClass", backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 34://贴子分类
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("postClass",backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    case 35://所在国家
                        intent = new Intent();
                        backData = itemList.get(position);
                        intent.putExtra("index", position);
                        intent.putExtra("countryName", backData);
                        PublishListView.this.setResult(RESULT_OK, intent);
                        backData = "";
                        finish();
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Asks the works API for the children of category id and turns the response into rows. A
     * progress dialog is shown from onStart and dismissed on both success and failure.
     */
    private void getCategory(String id) {
        Parameters parameters = new Parameters();
        parameters.add("id",id);
        HttpTaskManager.getInstance()
                .httpGet(getString(R.string.works_openapi), "getCategory",  parameters,RequestType.SINGER,new ResponseListener() {

                    @Override
                    public void onStart() {
                        dialog = ActivityUtils.alertProgress(PublishListView.this);
                    }

                    @Override
                    public void onException(Exception e) {
                        showToast("网络不给力");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onComplete(String s) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (categoryItemNames != null && categoryItemNames.size() > 0) {
                            categoryItemNames.clear();
                        }
                        if (categoryItems != null && categoryItems.size() > 0) {
                            categoryItems.clear();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int errNo = jsonObject.optInt("errNo");
                            if (errNo == 0) {
                                // "result.children" is a JSON object that maps each child name to
                                // its id. Keys become row text and their values become class ids.
                                JSONObject children = jsonObject.optJSONObject("result").optJSONObject("children");
                                Iterator<String> keys = children.keys();
                                while(keys.hasNext()){
                                    CategoryItem categoryItem = new CategoryItem();
                                    String key = keys.next();
                                    // One fixed name is skipped. Because it is added to neither
                                    // list, row positions count only the kept keys and the two
                                    // lists stay aligned.
                                    if (!key.equals("住宅装修")){
                                        categoryItem.setClass_name(key);
                                        categoryItem.setClass_id(children.optString(key));
                                        categoryItems.add(categoryItem);
                                        itemList.add(key);
                                    }
                                }
                                workItemAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

    private void initData() {
        workItemAdapter = new WorkItemAdapter();
        listView.setAdapter(workItemAdapter);
    }

    /**
     * Turns a JSON array of objects into their "name" strings, kept in array order. Callers catch
     * the JSONException thrown when the text is not an array.
     */
    private ArrayList<String> initCityData(String s) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = new JSONArray(s);
        int size = array.length();
        for (int i = 0; i < size; i++) {
            JSONObject item = array.optJSONObject(i);
            list.add(item.optString("name"));
        }
        return list;
    }

    /**
     * 获取城市
     * @param id
     *
     */
    private void getCity(int id) {
        Parameters params = new Parameters();
        // The id is the first-level row position plus one, as computed in the click handler.
        params.add("id", id);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onException(Exception e) {
                cityLoading = false;
                backData = "";
                showToast("网络不给力");
            }

            @Override
            public void onComplete(String s) {
                cityLoading = false;
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errorCode = jsonObject.optInt("errNo");
                    // On success the list is swapped for the next level. Because backData is now
                    // non-empty, the next tap takes the second-tap branch.
                    if (errorCode == 0) {
                        String result = jsonObject.optString("result");
                        ArrayList<String> list = initCityData(result);
                        itemList.clear();
                        itemList = list;
                        workItemAdapter.update();
                    } else {
                        // A server error clears backData, so the next tap starts from the first
                        // level again with the current list.
                        backData = "";
                    }
                } catch (Exception e) {

                }
            }
        };
        HttpTaskManager.getInstance()
                .httpGet(getString(R.string.passport_openapi_user), "getphonecity", params, RequestType.BOTH, listener);

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                hideSoftInput(v);
                finish();
                break;
            case R.id.tv_classify_add://添加分类
                classify_name = et_classify_add.getText().toString();
                if (classify_name!=null&&!"".equals(classify_name)){
                    // The button is greyed out and disabled until createHomeclass gets an answer,
                    // which stops repeat taps from sending duplicate requests.
                    tv_classify_add.setTextColor(getResources().getColor(R.color.fontColorGray));
                    tv_classify_add.setClickable(false);
                    createHomeclass(classify_name);
                    hideSoftInput(v);
                }else {
                    // An empty input sends no request and leaves the button enabled.
                    showToast("请输入添加内容");
                }

                break;
            case R.id.tv_other_back:
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 添加分类
     * @param classname
     */
    private void createHomeclass(final String classname) {
        Parameters parameters = new Parameters();
        // The new category is created for the logged-in user's uid.
        parameters.add("uid", ApplicationEx.getInstance().getUserInfo().getLoginInfo().getUid());
        parameters.add("classname",classname);
        HttpTaskManager.getInstance()
                .httpPost(this, PostUrl.BLOG_API, "createHomeclass",getString(R.string.appid), parameters, RequestType.BOTH, new ResponseListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onException(Exception e) {
                        showToast("访问网络失败");
                        // Failure restores the button's colour and clickability but keeps the
                        // typed text so the user can retry.
                        tv_classify_add.setTextColor(0xff499bf7);
                        tv_classify_add.setClickable(true);
                    }

                    @Override
                    public void onComplete(String s) {

                        // Any reply re-enables the button and clears the input, even when the
                        // server rejects the name.
                        tv_classify_add.setTextColor(0xff499bf7);
                        tv_classify_add.setClickable(true);
                        et_classify_add.setText("");
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int errno = jsonObject.optInt("errNo");
                            if (errno == 0){
                                showToast("操作成功");
                                JSONObject result = jsonObject.optJSONObject("result");
                                // The name the server echoes back is appended, not the typed text.
                                itemList.add(result.optString("classname"));
                                workItemAdapter.notifyDataSetChanged();
                                // Scrolls to the end of the list so the new row is visible.
                                listView.setSelection(itemList.size());
                                // Sets the static PublishBlog.isAdd flag after a successful add.
                                PublishBlog.isAdd = true;
                                EditBlog.isAdd = true;
                            } else {
                                // When errNo is non-zero, the server's "msg" is shown as is.
                                showToast(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Holds the child views of one row so a recycled row does not look them up again.
     */
    class HoldView {
        public TextView tv_item;
        public ImageView iv_rjiao;
    }

    /**
     * Reads the itemList field on every call, so after itemList is reassigned a notify is enough
     * to show the new rows.
     */
    class WorkItemAdapter extends BaseAdapter{

        public WorkItemAdapter(){
        }

        public void update(){
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            HoldView holdView = null;
            // A new row is inflated only when there is no recycled view to reuse.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.publishwork_list_item, null);
                holdView = new HoldView();
                holdView.tv_item = (TextView) view.findViewById(R.id.tv_textview);
                holdView.iv_rjiao = (ImageView) view.findViewById(R.id.iv_select);
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            holdView.tv_item.setText(itemList.get(i));
            // Only the row equal to selectItem gets the ticked image, and every other row is reset
            // to the grey one.
            if (selectItem == i){
                holdView.iv_rjiao.setImageResource(R.drawable.duigou);
            } else {
                holdView.iv_rjiao.setImageResource(R.drawable.duigou_gray);
            }
            return view;
        }
    }

}

/*
 * Sign-up helpers: reading an asset as text, loading a picker list from an asset, and building the
 * picker popup view (regist_popup) over such a list.
 */
package com.dranemex.web.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.adapter.RegisterAdapter;
import com.dranemex.web.interfaces.RegistCallBack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistUtil {

	public static String read(Context context, String path) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path), "UTF-8"));
		StringBuilder buffer = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}
		reader.close();
		return buffer.toString();
	}

	// The asset is a JSON array [{"id":"..","name":".."},...]; each entry becomes {"key": id, "value": name}.
	public static List<Map<String, String>> initData(Context context, String path) throws Exception {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		JSONArray array = new JSONArray(read(context, path));
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", obj.optString("id"));
			map.put("value", obj.optString("name"));
			data.add(map);
		}
		return data;
	}

	// A tap on a row calls callBack.doOwn(key, value) (RegisterAdapter wires it).
	public static View initView(Context context, List<Map<String, String>> data, String title, TextView textView, RegistCallBack callBack) {
		View popView = LayoutInflater.from(context).inflate(R.layout.regist_popup, null);
		((TextView) popView.findViewById(R.id.title)).setText(title);
		((ListView) popView.findViewById(R.id.grid)).setAdapter(new RegisterAdapter(data, context, textView, callBack));
		return popView;
	}
}

/*
 * Loads a JSON array from the text returned by RegistUtil.read and maps each element to a
 * Specialty with id, group and name strings.
 */
package com.dranemex.web.json;

import android.content.Context;

import com.dranemex.web.entity.Specialty;
import com.dranemex.web.util.RegistUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载多项
 */
public class SpecialtyJson
{
  public static List<Specialty> initData(Context context, String path)
    throws Exception
  {
    // Unlike the other parsers, an empty array yields an empty list, never null.
    ArrayList<Specialty> specialties = new ArrayList<Specialty>();
    String json = RegistUtil.read(context, path);
    // Any read or parse failure propagates, since the method declares throws Exception.
    JSONArray array = new JSONArray(json);
    int size = array.length();
    Specialty specialty;
    JSONObject obj;
    for (int i = 0; i < size; i++)
    {
      specialty = new Specialty();
      obj = array.optJSONObject(i);
      specialty.setId(obj.optString("id"));
      specialty.setGroup(obj.optString("group"));
      specialty.setName(obj.optString("name"));
      specialties.add(specialty);
    }
    return specialties;

  }
}

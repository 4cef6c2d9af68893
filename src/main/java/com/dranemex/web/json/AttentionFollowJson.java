/*
 * Converts the "result" array of a response into AttentionFollow objects, in array order, with
 * five string fields and an integer follow flag per element.
 */
package com.dranemex.web.json;

import com.dranemex.web.model.AttentionFollow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttentionFollowJson
{
  public static List<AttentionFollow> fillAttentionFollow(JSONObject jsonObj)
  {
    // Left null when "result" is missing or empty, so callers must check for null before
    // iterating.
    List<AttentionFollow> attentionFollows = null;
    JSONArray jsonArray = jsonObj.optJSONArray("result");
    if ((jsonArray != null) && (jsonArray.length() > 0))
    {
      attentionFollows = new ArrayList<AttentionFollow>();
      // The loop exits by break once i equals the array length.
      for (int i = 0; ; i++)
      {
        JSONObject jsonObject;
        AttentionFollow attentionFollow;
        if (i < jsonArray.length())
        {
          jsonObject = jsonArray.optJSONObject(i);
          attentionFollow = new AttentionFollow();
          attentionFollow.setUid(jsonObject.optString("uid"));
          attentionFollow.setUsername(jsonObject.optString("username"));
          attentionFollow.setHeadimg(jsonObject.optString("headimg"));
          attentionFollow.setDistrict(jsonObject.optString("district"));
          attentionFollow.setSpecialty(jsonObject.optString("specialty"));
          // follow is read with optInt, so a missing or non-numeric value becomes 0.
          attentionFollow.setFollow(jsonObject.optInt("follow"));
        }
        else
        {
          break;
        }
        attentionFollows.add(attentionFollow);
      }
    }
    return attentionFollows;
  }
}

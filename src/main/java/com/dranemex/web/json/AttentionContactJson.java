/*
 * Maps each element of a response's "result" array to an AttentionContact, copying its fields and
 * joining province and city into one district string.
 */
package com.dranemex.web.json;

import com.dranemex.web.entity.AttentionContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttentionContactJson
{
  public static List<AttentionContact> fillAttentionContact(JSONObject jsonObj)
  {
    // Returned as null, not as an empty list, when "result" is absent or has no elements.
    List<AttentionContact> attentionContacts = null;
    JSONArray jsonArray = jsonObj.optJSONArray("result");
    if ((jsonArray != null) && (jsonArray.length() > 0))
    {
      attentionContacts = new ArrayList<AttentionContact>();
      for (int i = 0; ; i++)
      {
        JSONObject jsonObject;
        AttentionContact attentionContact;
        if (i < jsonArray.length())
        {
          jsonObject = jsonArray.optJSONObject(i);
          attentionContact = new AttentionContact();
          attentionContact.setUid(jsonObject.optString("uid"));
          attentionContact.setUsername(jsonObject.optString("username"));
          attentionContact.setAvatar(jsonObject.optString("avatar"));
          attentionContact.setSpecialty(jsonObject.optString("specialty"));
          // optInt yields 0 when the key is missing or its value is not numeric.
          attentionContact.setIs_frind(jsonObject.optInt("is_frind"));
          attentionContact.setMobile(jsonObject.optString("mobile"));
          attentionContact.setName(jsonObject.optString("name"));
          String province = jsonObject.optString("province");
          String city = jsonObject.optString("city");
          // Two spaces separate the parts, so province "A" and city "B" give "A  B"; a missing key
          // contributes an empty string through optString.
          String district = province + "  " + city;
          attentionContact.setDistrict(district);
        }
        else
        {
          break;
        }
        attentionContacts.add(attentionContact);
      }
    }
    return attentionContacts;
  }
}

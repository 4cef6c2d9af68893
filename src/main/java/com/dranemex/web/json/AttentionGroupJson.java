/*
 * Builds AttentionGroup objects from the "result" array of a response, one per element in array
 * order. Almost every field is copied as a string with optString, so values that look numeric,
 * such as counts and balances, stay text. Only relation and follow are read as integers. When
 * "result" is absent or empty, the method returns null instead of a list.
 */
package com.dranemex.web.json;

import com.dranemex.web.model.AttentionGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttentionGroupJson
{
  public static List<AttentionGroup> fillAttentionGroup(JSONObject jsonObj)
  {
    // Null until a non-empty "result" array is found, and this is the value returned in the absent
    // or empty case.
    List<AttentionGroup> attentionGroups = null;
    JSONArray jsonArray = jsonObj.optJSONArray("result");
    if ((jsonArray != null) && (jsonArray.length() > 0))
    {
      attentionGroups = new ArrayList<AttentionGroup>();
      // The loop has no exit condition of its own: the else branch breaks once i reaches
      // jsonArray.length(), and the add after the if runs only for elements that were filled.
      for (int i = 0; ; i++)
      {
        JSONObject jsonObject;
        AttentionGroup attentionGroup;
        if (i < jsonArray.length())
        {
          // optString returns an empty string for any key the element lacks, so each string field
          // gets a value rather than null.
          jsonObject = jsonArray.optJSONObject(i);
          attentionGroup = new AttentionGroup();
          attentionGroup.setGid(jsonObject.optString("gid"));
          attentionGroup.setGroup_name(jsonObject.optString("group_name"));
          attentionGroup.setFup(jsonObject.optString("fup"));
          attentionGroup.setFid(jsonObject.optString("fid"));
          // The JSON key "private" is stored through setPrivate1, so the key and setter names
          // differ here; renaming either side must keep this pairing.
          attentionGroup.setPrivate1(jsonObject.optString("private"));
          attentionGroup.setFounder_uid(jsonObject.optString("founder_uid"));
          attentionGroup.setFounder_name(jsonObject.optString("founder_name"));
          attentionGroup.setIntroduce(jsonObject.optString("introduce"));
          attentionGroup.setApply_word(jsonObject.optString("apply_word"));
          attentionGroup.setTag(jsonObject.optString("tag"));
          attentionGroup.setCreate_time(jsonObject.optString("create_time"));
          attentionGroup.setThread_balance(jsonObject.optString("thread_balance"));
          attentionGroup.setPost_balance(jsonObject.optString("post_balance"));
          attentionGroup.setDay_balance(jsonObject.optString("day_balance"));
          attentionGroup.setDay_credit(jsonObject.optString("day_credit"));
          attentionGroup.setMon_balance(jsonObject.optString("mon_balance"));
          attentionGroup.setMon_credit(jsonObject.optString("mon_credit"));
          attentionGroup.setIs_specialty(jsonObject.optString("is_specialty"));
          attentionGroup.setLevel(jsonObject.optString("level"));
          attentionGroup.setIs_authority(jsonObject.optString("is_authority"));
          attentionGroup.setIs_verification(jsonObject.optString("is_verification"));
          attentionGroup.setIs_vip(jsonObject.optString("is_vip"));
          attentionGroup.setIs_auth(jsonObject.optString("is_auth"));
          attentionGroup.setPhone(jsonObject.optString("phone"));
          attentionGroup.setQq(jsonObject.optString("qq"));
          attentionGroup.setStatus(jsonObject.optString("status"));
          attentionGroup.setAssessor_uid(jsonObject.optString("assessor_uid"));
          attentionGroup.setAssessor_name(jsonObject.optString("assessor_name"));
          attentionGroup.setAssessor_ip(jsonObject.optString("assessor_ip"));
          attentionGroup.setIs_vip_download(jsonObject.optString("is_vip_download"));
          attentionGroup.setIs_strangeradd(jsonObject.optString("is_strangeradd"));
          attentionGroup.setGroup_hot(jsonObject.optString("group_hot"));
          // Member, thread and post counts, together with the balance and hot figures, stay
          // strings here, so any arithmetic on them needs parsing first.
          attentionGroup.setMember_num(jsonObject.optString("member_num"));
          attentionGroup.setThread_num(jsonObject.optString("thread_num"));
          attentionGroup.setPost_num(jsonObject.optString("post_num"));
          attentionGroup.setBalance_num(jsonObject.optString("balance_num"));
          attentionGroup.setCredit_num(jsonObject.optString("credit_num"));
          attentionGroup.setNew_member(jsonObject.optString("new_member"));
          attentionGroup.setNew_apply(jsonObject.optString("new_apply"));
          attentionGroup.setMonth_hot(jsonObject.optString("month_hot"));
          attentionGroup.setSum_hot(jsonObject.optString("sum_hot"));
          attentionGroup.setLogo(jsonObject.optString("logo"));
          attentionGroup.setTitle(jsonObject.optString("title"));
          attentionGroup.setBrief(jsonObject.optString("brief"));
          attentionGroup.setCode(jsonObject.optString("code"));
          // relation and follow use optInt, giving 0 when the key is missing or its value cannot
          // be read as a number.
          attentionGroup.setRelation(jsonObject.optInt("relation"));
          attentionGroup.setFollow(jsonObject.optInt("follow"));
        }
        else
        {
          break;
        }
        // Appended in the same order as the JSON array, so list index i matches element i.
        attentionGroups.add(attentionGroup);
      }
    }
    return attentionGroups;
  }
}

/*
 * Parses a raw JSON array string into Country objects, each holding a name and a value.
 */
package com.dranemex.web.json;

import com.dranemex.web.entity.Country;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryJson
{
  public static List<Country> fillCountry(String response)
    throws JSONException
  {
    // Returned as null for an empty array "[]", not as an empty list.
    List<Country> countries = null;
    // Malformed text makes the JSONArray constructor throw JSONException, which propagates to the
    // caller.
    JSONArray jsonArray = new JSONArray(response);
    if ((jsonArray != null) && (jsonArray.length() > 0))
    {
      countries = new ArrayList<Country>();
      for (int i = 0; ; i++)
      {
        JSONObject jsonObject;
        Country country;
        if (i < jsonArray.length())
        {
          jsonObject = jsonArray.optJSONObject(i);
          country = new Country();
          country.setName(jsonObject.optString("name"));
          country.setValue(jsonObject.optString("value"));
        }
        else
        {
          break;
        }
        countries.add(country);
      }
    }
    return countries;
  }
}

/*
 * Turns the "result" array of a JSON response into Album objects, one per element, copying five
 * string fields by key.
 */
package com.dranemex.web.json;

import com.dranemex.web.entity.Album;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumJson
{
  public static List<Album> fillAlbum(JSONObject jsonObj)
  {
    // Stays null when "result" is missing or empty, so callers get null rather than an empty list.
    List<Album> albums = null;
    JSONArray jsonArray = jsonObj.optJSONArray("result");
    if ((jsonArray != null) && (jsonArray.length() > 0))
    {
      albums = new ArrayList<Album>();
      // The loop has no condition of its own; it ends by returning once i reaches the array
      // length.
      for (int i = 0; ; i++)
      {
        JSONObject jsonObject;
        Album album;
        if (i < jsonArray.length())
        {
          jsonObject = jsonArray.optJSONObject(i);
          album = new Album();
          album.setName(jsonObject.optString("name"));
          album.setCount(jsonObject.optString("count"));
          album.setImg(jsonObject.optString("img"));
          album.setAlbumid(jsonObject.optString("albumid"));
          album.setPrivate_name(jsonObject.optString("private_name"));
        }
        else
        {
          return albums;
        }
        albums.add(album);
      }
    }
    return albums;
  }
}

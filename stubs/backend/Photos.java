/*
 * Stand-in for the photo-album calls of pic2_api: getPicHomeclass lists a user's albums (the default
 * album "-1" first) with their picture counts and covers, mobileaddpic adds uploaded picture URLs
 * to an album ("0" is the default album). Albums are made with addAlbum.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Photos {

	static class Picture {
		final String uid, albumid, url, username;

		Picture(String uid, String albumid, String url, String username) {
			this.uid = uid;
			this.albumid = albumid;
			this.url = url;
			this.username = username;
		}
	}

	/** uid -> (albumid -> {name, private_name}) */
	private static final Map<String, Map<String, String[]>> albums = new LinkedHashMap<String, Map<String, String[]>>();
	private static final List<Picture> pictures = new ArrayList<Picture>();
	private static int lastAlbumid = 100;

	static void install() {
		Backend.on("getPicHomeclass", req -> {
			String uid = req.param("uid");
			List<Object> list = new ArrayList<Object>();
			list.add(album(uid, "-1", "默认相册", "全站用户可见"));
			synchronized (Photos.class) {
				for (Map.Entry<String, String[]> a : albums.getOrDefault(uid, new LinkedHashMap<String, String[]>()).entrySet())
					list.add(album(uid, a.getKey(), a.getValue()[0], a.getValue()[1]));
			}
			return Backend.ok(list);
		});
		Backend.on("mobileaddpic", req -> {
			String uid = req.param("uid"), albumid = req.param("albumid");
			synchronized (Photos.class) {
				if (!"0".equals(albumid) && !albums.getOrDefault(uid, new LinkedHashMap<String, String[]>()).containsKey(albumid))
					return Backend.fail(1, "相册不存在");
				int added = 0;
				for (String url : req.param("pics").split(","))
					if (!url.isEmpty() && url.contains("/files/") && Backend.file(url) != null) {
						pictures.add(new Picture(uid, albumid, url, req.param("username")));
						added++;
					}
				return added == 0 ? Backend.fail(2, "没有图片") : Backend.ok(Json.obj("albumid", albumid, "count", added));
			}
		});
	}

	/** A new album of the user; returns its albumid. */
	public static synchronized String addAlbum(String uid, String name, String privateName) {
		String albumid = String.valueOf(++lastAlbumid);
		albums.computeIfAbsent(uid, k -> new LinkedHashMap<String, String[]>()).put(albumid, new String[] { name, privateName });
		return albumid;
	}

	/** The picture URLs of the user's album, oldest first; "0" or "-1" is the default album. */
	public static synchronized List<String> pictures(String uid, String albumid) {
		String id = "-1".equals(albumid) ? "0" : albumid;
		List<String> urls = new ArrayList<String>();
		for (Picture p : pictures)
			if (p.uid.equals(uid) && p.albumid.equals(id))
				urls.add(p.url);
		return urls;
	}

	private static Map<String, Object> album(String uid, String albumid, String name, String privateName) {
		List<String> urls = pictures(uid, albumid);
		return Json.obj("albumid", albumid, "name", name, "private_name", privateName, "count", String.valueOf(urls.size()), "img",
				urls.isEmpty() ? "" : urls.get(urls.size() - 1));
	}
}

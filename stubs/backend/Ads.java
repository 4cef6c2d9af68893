/*
 * Stand-in for the ad server: getAdvertising answers the ads of an ad space by name, newest first,
 * each with a picture the backend serves. Times are in seconds.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Ads {

	private static final Map<String, List<Map<String, Object>>> ads = new ConcurrentHashMap<String, List<Map<String, Object>>>();

	static void install() throws IOException {
		Backend.on("getAdvertising", req -> {
			List<Map<String, Object>> list = ads.get(req.param("name"));
			return list == null ? Backend.fail(1, "没有广告") : Backend.ok(list);
		});
		// The splash ad space of the app, showing the site for 30 days.
		BufferedImage image = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, 0x1E5AA0 + ((x / 40 + y / 40) % 2) * 0x202020);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		long now = Backend.now();
		add("android_01", out.toByteArray(), Backend.string("url"), now - 3600, now + 30 * 86400);
	}

	/** Adds an ad to the space name; its picture is stored and served by the backend. */
	public static void add(String name, byte[] picture, String jumpUrl, long start, long end) {
		ads.computeIfAbsent(name, k -> new ArrayList<Map<String, Object>>()).add(0, Json.obj("info_url",
				Backend.storeFile("ad.png", picture), "jump_url", jumpUrl, "start_time", start, "end_time", end));
	}
}

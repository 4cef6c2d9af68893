/*
 * Stand-in for the image upload hosts: uploadImgForEdit.php stores the posted file part (field
 * upfile, file or any other) and answers {"state":"SUCCESS","url":...} with the URL that serves it.
 */
package backend;

public class Uploads {

	static void install() {
		Backend.on("uploadImgForEdit.php", req -> {
			if (req.files.isEmpty())
				return Json.of(Json.obj("state", "没有文件"));
			Backend.Part part = req.files.values().iterator().next();
			return Json.of(Json.obj("state", "SUCCESS", "url", Backend.storeFile(part.fileName, part.data)));
		});
	}
}

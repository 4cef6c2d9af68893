/*
 * The other photo screens over the phone's pictures: BlogPhotoAlbum as the blog, forum and works
 * editors open it (request 1, no extras; picks in BlogAdapter's lists), and PhotoAlbumActivity and
 * PostViewPhoto, which nothing starts, run with the extras they read.
 */
package com.dranemex.web.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranemex.web.R;
import com.dranemex.web.TestServer;
import com.dranemex.web.entity.ImageItem;
import com.dranemex.web.entity.PhotoAlbum;
import com.dranemex.web.entity.PhotoItem;
import com.dranemex.web.ui.AlbumActivity;
import com.dranemex.web.ui.PhotoAlbumActivity;
import com.dranemex.web.ui.PostViewPhoto;
import com.zhy.imageloader.BlogAdapter;
import com.zhy.imageloader.BlogPhotoAlbum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestServer.Runner.class)
public class PickersTest {

	/**
	 * Paths of the three pictures made in setUp: a1 and a2 in the Camera folder, s1 in
	 * Screenshots, with modification times 100, 200 and 300.
	 */
	private String a1, a2, s1;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		DevicePictures.install();
		// BlogAdapter keeps the picks and their numbers in static lists, which outlive a test, so
		// both are emptied before each one.
		BlogAdapter.mSelectedImage.clear();
		BlogAdapter.numText.clear();
		a1 = DevicePictures.add("DCIM/Camera", "a1.jpg", 40, 20, 100);
		a2 = DevicePictures.add("DCIM/Camera", "a2.jpg", 40, 20, 200);
		s1 = DevicePictures.add("Pictures/Screenshots", "s1.jpg", 40, 20, 300);
	}

	/**
	 * Waits for the grid's adapter because the picker fills the grid only after its picture scan,
	 * which completes after setup returns.
	 */
	private BlogPhotoAlbum openBlogPicker() throws Exception {
		BlogPhotoAlbum picker = Robolectric.buildActivity(BlogPhotoAlbum.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		TestServer.idleUntil(() -> grid.getAdapter() != null);
		return picker;
	}

	/**
	 * Builds the cell afresh from the adapter with no recycled view, so it shows the adapter's
	 * current state.
	 */
	private static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Clicks the image inside the cell, then runs what the click posted to the main looper.
	 */
	private static void tap(GridView grid, int position) {
		cell(grid, position).findViewById(R.id.id_item_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blogPickerNumbersThePicksAndHandsThemBack() throws Exception {
		BlogPhotoAlbum picker = openBlogPicker();
		GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		// Two leading cells, the camera at 0 and the folder chooser at 1, then the three pictures:
		// a1 at 2, a2 at 3, s1 at 4.
		assertEquals(2 + 3, grid.getAdapter().getCount());
		tap(grid, 4);
		tap(grid, 2);
		// Numbers follow tap order, not grid order: s1 at 4 was tapped first and shows 1, a1 at 2
		// shows 2.
		assertEquals("1", ((TextView) cell(grid, 4).findViewById(R.id.id_item_select)).getText().toString());
		assertEquals("2", ((TextView) cell(grid, 2).findViewById(R.id.id_item_select)).getText().toString());
		// The confirm label carries the count of picks.
		assertEquals("完成(2)", ((TextView) picker.findViewById(R.id.tv_sure)).getText().toString());

		picker.findViewById(R.id.tv_sure).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picks come back in tap order, s1 then a1, and the number list is cleared on confirm.
		assertEquals(Arrays.asList(s1, a1), paths(BlogAdapter.mSelectedImage));
		assertTrue(BlogAdapter.numText.isEmpty());
	}

	@Test
	public void blogPickerShowsTheChosenFolderAndCancels() throws Exception {
		BlogPhotoAlbum picker = openBlogPicker();
		GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		tap(grid, 1);
		IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), chooser.intent.getComponent().getClassName());
		// Tapping cell 1 opens the folder list for a result with request code 44.
		assertEquals(44, chooser.requestCode);
		AlbumActivity folders = Robolectric.buildActivity(AlbumActivity.class, chooser.intent).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.id_list_dir);
		assertEquals("Screenshots", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.id_dir_item_name)).getText());
		shadowOf(list).performItemClick(2);
		// Hands the folder list's result back to the picker by hand, since the two activities are
		// built separately.
		shadowOf(picker).receiveResult(chooser.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		// Only the chosen folder's pictures follow the two leading cells, so s1 sits at 2.
		assertEquals(2 + 1, grid.getAdapter().getCount());
		assertEquals(s1, ((ImageItem) grid.getAdapter().getItem(2)).getPhotoPath());

		// A pick followed by cancel still returns RESULT_CANCELED.
		tap(grid, 2);
		picker.findViewById(R.id.tv_cancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void blogPickerReturnsTheCameraShot() throws Exception {
		BlogPhotoAlbum picker = openBlogPicker();
		tap((GridView) picker.findViewById(R.id.id_gridView), 0);
		IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture intent's output is a MediaStore content Uri; resolving it to its file and
		// writing a JPEG there plays the camera's part.
		String shot = DevicePictures.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		DevicePictures.jpeg(new File(shot), 30, 30);
		// The result carries no data, so the picker must take the shot from the output it chose
		// itself.
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Arrays.asList(shot), paths(BlogAdapter.mSelectedImage));
		// The single pick is the shot, flagged as a camera photo.
		assertTrue(BlogAdapter.mSelectedImage.get(0).isTakePhoto());
	}

	@Test
	public void blogPickerNumbersAfreshAfterACameraShot() throws Exception {
		BlogPhotoAlbum picker = openBlogPicker();
		// a1 is picked, then the camera result comes back without a file being written, and the
		// picker finishes.
		tap((GridView) picker.findViewById(R.id.id_gridView), 2);
		tap((GridView) picker.findViewById(R.id.id_gridView), 0);
		IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(picker.isFinishing());

		// the editors clear the selection before they open the picker again
		BlogAdapter.mSelectedImage.clear();
		GridView grid = (GridView) openBlogPicker().findViewById(R.id.id_gridView);
		tap(grid, 4);
		// Numbering restarts at 1 once the selection is empty, with no count carried over from the
		// earlier session.
		assertEquals("1", ((TextView) cell(grid, 4).findViewById(R.id.id_item_select)).getText().toString());
	}

	@Test
	public void photoAlbumActivityPicksUpToSevenByBucket() throws Exception {
		List<String> camera = new ArrayList<String>(Arrays.asList(a1, a2));
		// Adds a3 to a8, giving the Camera bucket eight pictures, one more than the limit.
		for (int i = 3; i <= 8; i++)
			camera.add(DevicePictures.add("DCIM/Camera", "a" + i + ".jpg", 40, 20, 100 * i));
		// An empty album as the earlier selection.
		Intent host = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class).putExtra("albumSelected",
				new PhotoAlbum());
		PhotoAlbumActivity picker = Robolectric.buildActivity(PhotoAlbumActivity.class, host).setup().get();
		ListView buckets = (ListView) picker.findViewById(R.id.listview);
		// One row per bucket, Camera and Screenshots; their order isn't fixed, so the Camera row
		// is looked up by name.
		assertEquals(2, buckets.getAdapter().getCount());
		int row = "Camera".equals(((PhotoAlbum) buckets.getAdapter().getItem(0)).getName()) ? 0 : 1;
		// Each row shows the bucket name and its picture count.
		assertEquals("Camera (8)",
				((TextView) buckets.getAdapter().getView(row, null, buckets).findViewById(R.id.photo_album_item_name)).getText());
		shadowOf(buckets).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
		GridView photos = (GridView) picker.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, photos.getVisibility());
		assertEquals(8, photos.getAdapter().getCount());

		// The eighth tap is refused with a toast and the strip of picks stops at seven.
		for (int i = 0; i < 8; i++)
			shadowOf(photos).performItemClick(i);
		assertEquals("最多只能选取7张", ShadowToast.getTextOfLatestToast());
		GridView strip = (GridView) picker.findViewById(R.id.photo_gridview);
		assertEquals(7, strip.getAdapter().getCount());
		// a tap on the strip drops that pick
		shadowOf(strip).performItemClick(0);
		assertEquals(6, strip.getAdapter().getCount());

		picker.findViewById(R.id.btn_cofirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Which pick was dropped isn't checked, only that six remain and all come from Camera.
		PhotoAlbum picked = (PhotoAlbum) shadowOf(picker).getResultIntent().getSerializableExtra("albumSelected");
		List<String> got = new ArrayList<String>();
		for (PhotoItem item : picked.getBitList())
			got.add(item.getPhotoPath());
		assertEquals(6, got.size());
		assertTrue(camera.containsAll(got));
	}

	@Test
	public void photoAlbumActivityPicksWithNoEarlierSelection() throws Exception {
		// A null earlier selection must not stop the picker from taking a first pick.
		Intent host = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class).putExtra("albumSelected", (PhotoAlbum) null);
		PhotoAlbumActivity picker = Robolectric.buildActivity(PhotoAlbumActivity.class, host).setup().get();
		// Opens whichever bucket is in row 0 and picks its first picture.
		shadowOf((ListView) picker.findViewById(R.id.listview)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((GridView) picker.findViewById(R.id.gridview)).performItemClick(0);
		assertEquals(1, ((GridView) picker.findViewById(R.id.photo_gridview)).getAdapter().getCount());
	}

	@Test
	public void postViewPhotoRotatesAndDeletesTheAlbumsPhotos() throws Exception {
		PhotoAlbum album = new PhotoAlbum();
		album.getBitList().add(new PhotoItem(1, a1));
		album.getBitList().add(new PhotoItem(2, a2));
		album.getBitList().add(new PhotoItem(3, s1));
		PostViewPhoto viewer = Robolectric.buildActivity(PostViewPhoto.class, new Intent(RuntimeEnvironment.getApplication(),
				PostViewPhoto.class).putExtra("position", 0).putExtra("mPhotoAlbum", album)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The counter reads position plus one over the album size.
		assertEquals("1/3", ((TextView) viewer.findViewById(R.id.tv_num)).getText().toString());
		// Delete removes a1 at position 0; rotate then applies to the photo now shown, a2, and
		// back returns the album.
		viewer.findViewById(R.id.iv_delimg).performClick();
		viewer.findViewById(R.id.iv_rotation).performClick();
		viewer.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		PhotoAlbum back = (PhotoAlbum) shadowOf(viewer).getResultIntent().getSerializableExtra("mPhotoAlbum");
		assertEquals(2, back.getBitList().size());
		assertEquals(a2, back.getBitList().get(0).getPhotoPath());
		// Rotation adds 90 degrees to a2 only; s1 keeps 0.
		assertEquals(90, back.getBitList().get(0).getAngle());
		assertEquals(0, back.getBitList().get(1).getAngle());

		// deleting the last photo hands back the empty album
		PhotoAlbum one = new PhotoAlbum();
		one.getBitList().add(new PhotoItem(1, a1));
		viewer = Robolectric.buildActivity(PostViewPhoto.class, new Intent(RuntimeEnvironment.getApplication(),
				PostViewPhoto.class).putExtra("position", 0).putExtra("mPhotoAlbum", one)).setup().get();
		viewer.findViewById(R.id.iv_delimg).performClick();
		// Deleting the only photo finishes the viewer at once with RESULT_OK.
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(((PhotoAlbum) shadowOf(viewer).getResultIntent().getSerializableExtra("mPhotoAlbum")).getBitList().isEmpty());
	}

	/**
	 * Photo paths of the items, in list order, for comparing with expected path lists.
	 */
	private static List<String> paths(List<ImageItem> items) {
		List<String> paths = new ArrayList<String>();
		for (ImageItem item : items)
			paths.add(item.getPhotoPath());
		return paths;
	}
}

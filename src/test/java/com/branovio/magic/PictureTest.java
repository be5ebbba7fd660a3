/*
 * Tests picture picking against a media store that is filled before each test, after which
 * openMain runs. Loaders fill AlbumHelper.bucketList and PictureActivity.adpter in the background,
 * so tests wait on adapter counts or bucket contents before acting. They cover the recent list and
 * its order, the limit of nine picks, clearing, back, the album list across repeated visits, an
 * empty store, and publishing picked pictures through uploads.
 */
package com.branovio.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branovio.magic.activity.ChoosePicActivity;
import com.branovio.magic.activity.MainActivity;
import com.branovio.magic.activity.PictureActivity;
import com.branovio.magic.adapter.PictureAdapter;
import com.branovio.magic.data.ImageBucket;
import com.branovio.magic.data.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * The device's media store holds 101 camera pictures and, newer than all of them, 2 screenshots.
 */
public class PictureTest extends AppCase {
	private MainActivity main;

	@Before
	public void fillMediaStore() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One blank 60 by 40 PNG, reused as the content of every picture.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		for (int i = 1; i <= 103; i++) {
			// Pictures 102 and 103 are screenshots in bucket 2; pictures 1 to 101 are camera
			// pictures in bucket 1.
			boolean shot = i > 101;
			ContentValues values = new ContentValues();
			values.put(Media.DISPLAY_NAME, (shot ? "shot" : "cam") + i + ".png");
			values.put(Media.MIME_TYPE, "image/png");
			values.put(Media.RELATIVE_PATH, shot ? "Screenshots/" : "Camera/");
			values.put(Media.BUCKET_ID, shot ? 2 : 1);
			// DATE_TAKEN rises with i, so a higher i is newer: shot103 is the newest and cam1 the
			// oldest.
			values.put(Media.DATE_TAKEN, 1000L * i);
			values.put(Media.WIDTH, 60);
			values.put(Media.HEIGHT, 40);
			ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
			// Insert only adds the row; the bytes written next give it a file that can be decoded.
			Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = resolver.openOutputStream(uri)) {
				out.write(png.toByteArray());
			}
		}
		main = openMain();
	}

	private PictureActivity open(Intent intent, int pictures) throws Exception {
		PictureActivity picker = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		// Idles the main looper until the loaders have filled the adapter to the expected count.
		waitFor(() -> PictureActivity.adpter.getCount() == pictures);
		return picker;
	}

	/** Taps the main screen's picture grid, which opens the picker on the recent pictures. */
	private PictureActivity openRecent() throws Exception {
		((GridView) main.findViewById(R.id.main_Grid)).performItemClick(null, 0, 0);
		// Position 0 is the add tile while nothing is picked; the recent list holds the newest 100
		// of the 103 pictures.
		return open(shadowOf(main).getNextStartedActivity(), 100);
	}

	private static void tap(PictureActivity picker, int... positions) {
		for (int position : positions)
			((GridView) picker.findViewById(R.id.pictrue_Grid)).performItemClick(null, position, position);
	}

	private static String confirmText(PictureActivity picker) {
		return ((Button) picker.findViewById(R.id.btn_picture_confirm)).getText().toString();
	}

	private static ImageItem item(int position) {
		return (ImageItem) PictureActivity.adpter.getItem(position);
	}

	@Test
	public void gridOpensTheNewestHundredPictures() throws Exception {
		PictureActivity picker = openRecent();
		assertEquals("最近图片", ((TextView) picker.findViewById(R.id.tv_center_title)).getText().toString());
		// Newest first: 103 down to 4 is exactly 100 pictures, so position 99 is cam4. The check
		// includes the character after 4, so cam40 to cam49 cannot match.
		assertTrue(item(0).getImagePath().contains("/shot103"));
		assertTrue(item(99).getImagePath().contains("/cam4-"));
		// The thumbnail is 150 wide even though the source picture is only 60 wide.
		assertEquals(150, item(0).getThumbnailImage().getWidth());
	}

	@Test
	public void picksAreCountedUpToNineAndConfirmFillsTheMainGrid() throws Exception {
		PictureActivity picker = openRecent();
		tap(picker, 0);
		// A freshly built cell view for position 0 shows the tick overlay.
		View cell = PictureActivity.adpter.getView(0, null, null);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.image_picture_confirm).getVisibility());
		assertEquals("确定(1)", confirmText(picker));
		// Positions 1 to 8 are accepted; the tenth tap, at position 9, is refused with a toast and
		// leaves that item unselected.
		tap(picker, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals("最多选择9张哦", toast());
		assertEquals("确定(9)", confirmText(picker));
		assertFalse(item(9).isSelected());

		picker.findViewById(R.id.btn_picture_confirm).performClick();
		assertTrue(picker.isFinishing());
		// Confirm hands the 9 picks to main, whose grid shows them plus the add tile: 9 + 1 = 10.
		assertEquals(9, MainActivity.pictureList.size());
		assertEquals(10, MainActivity.adpter.getCount());
		assertEquals("the add tile comes last", MainActivity.addItem, MainActivity.adpter.getItem(9));
	}

	@Test
	public void clearEmptiesTheSelection() throws Exception {
		PictureActivity picker = openRecent();
		tap(picker, 0, 1);
		// Clear resets the shared counters and the confirm text, then reloads the grid, which is
		// why the test waits for 100 again.
		picker.findViewById(R.id.btn_picture_clear).performClick();
		assertEquals("已清空", toast());
		assertEquals("确定", confirmText(picker));
		assertEquals(0, PictureAdapter.count);
		assertTrue(PictureAdapter.checkList.isEmpty());
		waitFor(() -> PictureActivity.adpter.getCount() == 100);
		assertFalse(item(0).isSelected());
	}

	/** Waits, without running the main looper, until a loader has decoded the last recent picture. */
	private static ImageBucket decoded(ImageBucket before) throws InterruptedException {
		// Uses poll rather than waitFor, so results the loader posts to the main thread stay
		// queued.
		poll(() -> {
			ImageBucket recent = AlbumHelper.bucketList.get(AlbumHelper.RENCENTLY_ID);
			// A bucket object other than before marks a later load, and a thumbnail on its last
			// picture marks that load as done.
			return recent != null && recent != before && recent.imageList.size() == 100
					&& recent.imageList.get(99).getThumbnailImage() != null;
		});
		return AlbumHelper.bucketList.get(AlbumHelper.RENCENTLY_ID);
	}

	@Test
	public void clearWhileLoadingShowsEachPictureOnce() throws Exception {
		((GridView) main.findViewById(R.id.main_Grid)).performItemClick(null, 0, 0);
		// Only created, not set up, so the test controls when the load and the clear take effect.
		PictureActivity picker = Robolectric
				.buildActivity(PictureActivity.class, shadowOf(main).getNextStartedActivity()).create().get();
		ImageBucket first = decoded(null);
		// Clearing while the first load's results are still queued starts a second load.
		picker.findViewById(R.id.btn_picture_clear).performClick();
		decoded(first);
		// Running the queue once delivers both loads, yet the adapter must hold 100 entries, not
		// 200.
		waitFor(() -> true);
		assertEquals(100, PictureActivity.adpter.getCount());
	}

	@Test
	public void backDropsThisVisitsPicks() throws Exception {
		PictureActivity picker = openRecent();
		tap(picker, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// Back drops this visit's picks, so the shared count and checkList are empty again.
		picker.findViewById(R.id.btn_back).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(0, PictureAdapter.count);
		assertTrue(PictureAdapter.checkList.isEmpty());
	}

	/** Taps refresh in the picker and returns the album list's rows once all count are shown. */
	private static ChoosePicActivity albums(PictureActivity picker, StringBuilder rows, int count) throws Exception {
		// Refresh starts the album list, and its intent builds ChoosePicActivity here.
		picker.findViewById(R.id.btn_pictrue_refresh).performClick();
		ChoosePicActivity albums = Robolectric
				.buildActivity(ChoosePicActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.listview_choose_pic);
		waitFor(() -> list.getAdapter().getCount() == count);
		for (int i = 0; i < count; i++) {
			// Each row's text is followed by ';', so a whole list compares as one string.
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.picture_list_item_text)).getText()).append(';');
		}
		return albums;
	}

	@Test
	public void albumListKeepsNamesAndCountsAcrossVisits() throws Exception {
		PictureActivity picker = openRecent();
		String first = null;
		// Three visits in a row must give the same rows, so repeated loading neither doubles the
		// counts nor adds rows.
		for (int visit = 1; visit <= 3; visit++) {
			StringBuilder rows = new StringBuilder();
			ChoosePicActivity albums = albums(picker, rows, 3);
			if (first == null) {
				first = rows.toString();
				// Recent comes first; the order of the other two albums is not checked, so they
				// are only searched for.
				assertTrue(first, first.startsWith("最近文件(100);"));
				assertTrue(first, first.contains("Camera(101);"));
				assertTrue(first, first.contains("Screenshots(2);"));
			}
			assertEquals("visit " + visit, first, rows.toString());
			// The position of Screenshots is looked up, because only the recent row has a checked
			// place.
			int screenshots = Arrays.asList(first.split(";")).indexOf("Screenshots(2)");
			((ListView) albums.findViewById(R.id.listview_choose_pic)).performItemClick(null, screenshots, screenshots);
			// Opening that album shows its 2 pictures, newest first.
			picker = open(shadowOf(albums).getNextStartedActivity(), 2);
			assertTrue(item(0).getImagePath().contains("/shot103"));
		}
	}

	@Test
	public void noPicturesGiveAnEmptyPickerAndAlbumList() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Deletes ids 1 to 103, taken to be the ids the inserts received.
		for (int id = 1; id <= 103; id++)
			resolver.delete(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id), null, null);
		((GridView) main.findViewById(R.id.main_Grid)).performItemClick(null, 0, 0);
		PictureActivity picker = Robolectric
				.buildActivity(PictureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits until the recent bucket exists, even though it is empty.
		waitFor(() -> AlbumHelper.bucketList.get(AlbumHelper.RENCENTLY_ID) != null);
		StringBuilder rows = new StringBuilder();
		albums(picker, rows, 1);
		// Only the recent row remains, with a count of 0.
		assertEquals("最近文件(0);", rows.toString());
		assertEquals(0, PictureActivity.adpter.getCount());
	}

	@Test
	public void publishUploadsThePickedPictures() throws Exception {
		PictureActivity picker = openRecent();
		tap(picker, 0, 1);
		picker.findViewById(R.id.btn_picture_confirm).performClick();
		main.findViewById(R.id.btn_submit).performClick();
		waitForToast("发表成功");
		// The upload counter shows the last count passed to the callback, 2.
		assertEquals("2", ((TextView) main.findViewById(R.id.text_upload_count)).getText().toString());
		// The server holds one stored file per uploaded picture.
		assertEquals(2, new File(data, "uploads").list().length);
		Properties mood = new Properties();
		mood.load(new FileReader(new File(data, "moods/1.properties")));
		// The mood's images field joins the two upload names with ','.
		assertEquals(2, mood.getProperty("images").split(",").length);
		// After a publish the picks are cleared from main's grid.
		assertEquals("only the add tile is left", 1, MainActivity.adpter.getCount());
	}
}

/*
 * Covers browsing received photos. addPhoto writes a photo file and its map file under
 * synodor/download and inserts their row straight into the app's database, as an exchange would.
 * The tests toggle the gallery strip, open an item into the photo and map views, flip between
 * those views with Rotate3dAnimation, save to the media store, start a geo intent, delete after
 * confirmation and show the about dialog. Only the save test registers MediaProvider.
 */
package com.synodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Gallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest
{
	/** the media store: a file per inserted image, its path in the DATA column */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Each id maps to media<id>.jpg in the cache directory, so openFile and query refer to the
		 * same file.
		 */
		private File file(Uri uri)
		{
			return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri) + ".jpg");
		}

		public boolean onCreate()
		{
			return true;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			// Uses the nanosecond clock as the new id, so each insert gets its own file without
			// any table being kept.
			return ContentUris.withAppendedId(uri, System.nanoTime());
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * Ignores the projection and selection and always returns one row holding the file's path
		 * in the DATA column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 1;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public String getType(Uri uri)
		{
			return "image/jpeg";
		}
	}

	private PhotoActivity activity;
	private Gallery gallery;

	@Before
	public void setUp() throws Exception
	{
		activity = AppHost.launch().get();
		gallery = activity.findViewById(R.id.gallery1);
	}

	/** a received photo as the exchange leaves it: its file, its map's file, its row */
	private File addPhoto(int width, double x, double y, String id) throws Exception
	{
		// mkdirs is needed because the folder may not exist yet. The map is always 100 by 50, so
		// tests can tell it from the photo by its width.
		File dir = new File(Environment.getExternalStorageDirectory(), "synodor/download");
		dir.mkdirs();
		File photo = new File(dir, id + ".jpg");
		File map = new File(dir, id + ".map.jpg");
		try (FileOutputStream out = new FileOutputStream(photo); FileOutputStream mapOut = new FileOutputStream(map))
		{
			out.write(AppHost.jpeg(width, 48, 0xFF3366CC));
			mapOut.write(AppHost.jpeg(100, 50, 0xFFE8E0C8));
		}
		ContentValues row = new ContentValues();
		row.put("x", x);
		row.put("y", y);
		row.put("imagepath", photo.getPath());
		row.put("mappath", map.getPath());
		row.put("picid", id);
		activity.dbHelper.insert("data", row);
		return photo;
	}

	@Test
	public void galleryTogglesAndItemTapShowsPhotoAndMap() throws Exception
	{
		List<Cursor> cursors = new ArrayList<Cursor>();
		// Wraps the helper to record every cursor the gallery opens, so the test can check later
		// that each one was closed. It must be opened, because queries use the handle that open
		// sets.
		activity.dbHelper = new DBHelper(activity)
		{
			@Override
			public Cursor findInfo(String table, String[] columns, String selection, String[] selectionArgs,
					String groupBy, String having, String orderBy, String limit, boolean distinct)
			{
				Cursor c = super.findInfo(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit,
						distinct);
				cursors.add(c);
				return c;
			}
		};
		activity.dbHelper.open();
		View pics = AppHost.find(activity, "图库");
		pics.performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// With no rows, the first tap shows an empty strip and the hint to exchange a photo first;
		// a second tap hides the strip.
		assertTrue(AppHost.hinted("还没有图片哩，先去交换一张吧。"));
		pics.performClick();
		assertEquals(View.GONE, gallery.getVisibility());
		addPhoto(64, 31.2, 121.5, "7");
		addPhoto(80, 22.5, 114.1, "8");
		pics.performClick();
		// Idling lets the gallery lay out its children before they are counted. The 64-wide photo
		// appears as a 16-wide thumbnail.
		ShadowLooper.idleMainLooper();
		assertEquals(2, gallery.getChildCount());
		assertEquals(16, AppHost.shown(gallery.getChildAt(0)).getWidth());
		for (Cursor c : cursors)
		{
			assertTrue(c.isClosed());
		}
		// Tapping position 1 opens the second photo, 80 wide, with its 100-wide map, and it hides
		// the camera preview.
		gallery.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.resultImage).getVisibility());
		assertEquals(80, AppHost.shown(activity.findViewById(R.id.resultImage)).getWidth());
		assertEquals(100, AppHost.shown(activity.findViewById(R.id.locateImage)).getWidth());
		assertEquals(View.GONE, activity.findViewById(R.id.photoView).getVisibility());
	}

	@Test
	public void tapFlipsPhotoToMapAndBack() throws Exception
	{
		addPhoto(64, 31.2, 121.5, "7");
		gallery.performItemClick(null, 0, 0);
		View photo = activity.findViewById(R.id.resultImage);
		View map = activity.findViewById(R.id.locateImage);
		photo.performClick();
		Animation turn = activity.findViewById(R.id.frameLayout1).getAnimation();
		assertTrue(turn instanceof Rotate3dAnimation);
		// Runs queued tasks one at a time until the turn has begun, then one more, so the next tap
		// lands while the flip is still running.
		while (!turn.hasStarted())
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		shadowOf(Looper.getMainLooper()).runOneTask();
		gallery.performItemClick(null, 0, 0);
		// A tap during the flip is refused with a hint. After 1.5 seconds of idling, the map has
		// replaced the photo.
		assertTrue(AppHost.hinted("上一张图片还没看完哩，稍等下再切换吧。"));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, photo.getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		map.performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertEquals(View.GONE, map.getVisibility());
	}

	@Test
	public void saveInsertsShownPhotoIntoMediaStore() throws Exception
	{
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// With nothing shown, saving only hints. The success toast ends with the saved path after
		// its six-character label, and that path is decoded to check the copy.
		AppHost.moreAction(activity, 0);
		assertTrue(AppHost.hinted("请先拍照上传获得图片或浏览图库"));
		addPhoto(64, 31.2, 121.5, "7");
		gallery.performItemClick(null, 0, 0);
		AppHost.moreAction(activity, 0);
		String text = ShadowToast.getTextOfLatestToast();
		String path = text.substring(text.indexOf("图片地址: ") + 6);
		assertTrue(text.startsWith("保存成功"));
		assertEquals(64, BitmapFactory.decodeFile(path).getWidth());
	}

	@Test
	public void mapStartsGeoIntentOrHintsWithoutMapApp() throws Exception
	{
		addPhoto(64, 31.2, 121.5, "7");
		gallery.performItemClick(null, 0, 0);
		// The first map action starts a geo intent with x then y. Once checkActivities makes
		// unresolved intents fail, the same action shows the hint that no map app is installed.
		AppHost.moreAction(activity, 1);
		assertEquals("geo:31.2,121.5", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity.getApplication()).checkActivities(true);
		AppHost.moreAction(activity, 1);
		assertTrue(AppHost.hinted("您的手机未安装地图软件"));
	}

	@Test
	public void deleteAfterConfirmRemovesFilesAndRow() throws Exception
	{
		File photo = addPhoto(64, 31.2, 121.5, "7");
		gallery.performItemClick(null, 0, 0);
		AppHost.moreAction(activity, 2);
		// Confirming deletes both files and the row, empties the gallery and brings the camera
		// preview back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> AppHost.hinted("删除成功"));
		assertFalse(photo.exists());
		assertFalse(new File(photo.getParent(), "7.map.jpg").exists());
		assertEquals(0, gallery.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.photoView).getVisibility());
	}

	@Test
	public void aboutShowsCredits() throws Exception
	{
		shadowOf(activity).clickMenuItem(R.id.about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("开发 : Alex.W"));
	}
}

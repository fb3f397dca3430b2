/*
 * Exercises the exchange with the server. Each test starts SynodorServer on the proxy port,
 * launches PhotoActivity and waits until serverURL points at that server; tearDown stops the
 * server again. upload takes a photo, presses upload and then idles the main looper until the
 * expected hint toast shows, because the exchange runs on an app thread. The tests follow the sent
 * location into the server and the stored row, and they also cover the default place used when a
 * photo has no location, a server that is down, and the report and advice actions.
 */
package com.synodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SynodorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PictureCamera.class)
public class ExchangeTest
{
	private SynodorServer server;
	private PhotoActivity activity;

	@Before
	public void setUp() throws Exception
	{
		server = AppHost.startServer();
		activity = AppHost.launch().get();
		AppHost.awaitServer(activity);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private void upload(int color, String hint) throws Exception
	{
		// Clears earlier toasts so that the wait sees only the hint from this upload.
		ShadowToast.reset();
		AppHost.PictureCamera.picture = AppHost.jpeg(320, 240, color);
		activity.findViewById(R.id.takePhotoButton).performClick();
		activity.findViewById(R.id.uploadPhotoButton).performClick();
		AppHost.await(() -> AppHost.hinted(hint));
	}

	@Test
	public void uploadSendsLocationAndShowsExchangedPhoto() throws Exception
	{
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf(locations).simulateLocation(fix);
		upload(0xFF3366CC, "交换的图片回来了，点击图片试试。");
		assertEquals("31.2", server.photos.get(0).x);
		assertEquals("121.5", server.photos.get(0).y);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.resultImage).getVisibility());
		// One exchange leaves two downloaded files, the photo and its map, and one gallery entry.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "synodor/download").list().length);
		assertEquals(1, ((Gallery) activity.findViewById(R.id.gallery1)).getAdapter().getCount());

		fix.setLatitude(22.5);
		fix.setLongitude(114.1);
		shadowOf(locations).simulateLocation(fix);
		activity.findViewById(R.id.takePhotoButton).performClick();
		Thread.sleep(1000); // the app names its files by the second
		upload(0xFFCC6633, "交换的图片回来了，点击图片试试。");
		assertEquals("22.5", server.photos.get(1).x);
		// The newest row holds picture id 1 with 31.2 and 121.5, the position sent with the first
		// upload, not the 22.5 just sent.
		Cursor row = activity.dbHelper.findInfo("data", new String[] { "picid", "x", "y" }, null, null, null, null,
				"id desc", "1", false);
		row.moveToFirst();
		assertEquals("1", row.getString(0));
		assertEquals(31.2, row.getDouble(1), 1e-9);
		assertEquals(121.5, row.getDouble(2), 1e-9);
	}

	@Test
	public void exchangedPhotoWithoutLocationGetsDefaultPlaceAndPlaceholderMap() throws Exception
	{
		// Preloads a server photo whose x is -1. The app stores it at the default latitude checked
		// below and shows the hidehint drawable in place of a map.
		server.photos.add(new SynodorServer.Photo(1, "-1", "0", AppHost.jpeg(64, 48, 0xFF33CC66)));
		upload(0xFF3366CC, "交换的图片回来了，点击图片试试。");
		Cursor row = activity.dbHelper.findInfo("data", new String[] { "x" }, null, null, null, null, null, null, false);
		row.moveToFirst();
		assertEquals(39.914888, row.getDouble(0), 1e-9);
		Bitmap placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.hidehint);
		assertTrue(placeholder.sameAs(AppHost.shown(activity.findViewById(R.id.locateImage))));
	}

	@Test
	public void uploadWithServerDownHintsNetworkError() throws Exception
	{
		// With the server stopped the request fails, which must give the network-error hint and
		// hide the progress bar.
		server.stop();
		upload(0xFF3366CC, "发生错误，请检查网络是否已经连接。");
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void reportSendsShownPhotoId() throws Exception
	{
		upload(0xFF3366CC, "交换的图片回来了，点击图片试试。");
		// Item 3 of the more menu reports the photo now shown, whose id is 1; the test then waits
		// until the reporting thread has ended.
		AppHost.moreAction(activity, 3);
		AppHost.await(() -> server.reports.contains("1"));
		AppHost.await(AppHost::appThreadsEnded);
	}

	@Test
	public void adviceSendsTypedText() throws Exception
	{
		// Item 4 opens an input dialog. The text mixes Chinese, a space and an ampersand, and it
		// must reach the server unchanged.
		AppHost.moreAction(activity, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("地图 ok & 好");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> AppHost.hinted("提交成功,感谢您宝贵的建议。"));
		AppHost.await(() -> server.advice.contains("地图 ok & 好"));
	}
}

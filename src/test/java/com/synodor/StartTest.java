package com.synodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.SynodorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	private SynodorServer server;

	@Before
	public void setUp() throws Exception
	{
		server = AppHost.startServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void launcherStartsPhotoScreenWithGalleryAndPreview() throws Exception
	{
		ActivityController<PhotoActivity> controller = AppHost.launch();
		PhotoActivity activity = controller.get();
		assertEquals("陌图", activity.getTitle().toString());
		assertTrue(activity.dbHelper.isTableExist("data"));
		assertTrue(shadowOf(AppHost.camera(activity)).isPreviewing());
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		AppHost.awaitServer(activity);
		// Lifecycle callbacks run in this order, so any cleanup the activity does on stop or
		// destroy has finished before the next two checks.
		controller.pause().stop().destroy();
		assertFalse(activity.dbHelper.isOpen());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}

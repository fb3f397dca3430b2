/*
 * Drives PhotoActivity's camera screen under Robolectric. AppHost launches it with the
 * PictureCamera shadow, so each shot returns whatever JPEG bytes the test put in
 * PictureCamera.picture. The tests cover preview settings, focusing triggered by the
 * accelerometer, saving a shot in the synodor folder of external storage, the camera key, an empty
 * picture that fails to save, the back button restoring the preview, and the static EXIF, rotation
 * and decoding helpers.
 */
package com.synodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PictureCamera.class)
public class CameraTest
{
	/**
	 * Only plain files count, so a download subfolder in that folder does not change the number;
	 * the result is null if the folder is absent.
	 */
	private static File[] photos()
	{
		return new File(Environment.getExternalStorageDirectory(), "synodor").listFiles(File::isFile);
	}

	/**
	 * Sends one accelerometer event, with the same value on all three axes, to the registered
	 * listeners.
	 */
	private static void shake(PhotoActivity activity, float value)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value, value, value }).build());
	}

	@Test
	public void previewRunsAndLargeShakeFocusesUntilCallback() throws Exception
	{
		PhotoActivity activity = AppHost.launch().get();
		Camera camera = AppHost.camera(activity);
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Parameters settings = camera.getParameters();
		assertEquals(80, settings.getJpegQuality());
		assertEquals("auto", settings.getFocusMode());
		View focus = activity.findViewById(R.id.focus_rectangle);
		// A reading of 2 on each axis leaves the focus frame hidden and 10 shows it, so the shake
		// threshold lies between those values; the autofocus callback hides the frame again.
		shake(activity, 2);
		assertEquals(View.GONE, focus.getVisibility());
		shake(activity, 10);
		assertEquals(View.VISIBLE, focus.getVisibility());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(View.GONE, focus.getVisibility());
	}

	@Test
	public void takePhotoButtonSavesJpegAndOffersUpload() throws Exception
	{
		PhotoActivity activity = AppHost.launch().get();
		// Set after launch, because launch resets the picture to an empty array.
		AppHost.PictureCamera.picture = AppHost.jpeg(640, 480, 0xFF3366CC);
		activity.findViewById(R.id.takePhotoButton).performClick();
		File[] saved = photos();
		assertEquals(1, saved.length);
		// The saved file decodes to the shot's 640-pixel width.
		assertEquals(640, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadPhotoButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.takePhotoButton).getVisibility());
	}

	@Test
	public void cameraKeyTakesPhoto() throws Exception
	{
		PhotoActivity activity = AppHost.launch().get();
		AppHost.PictureCamera.picture = AppHost.jpeg(320, 240, 0xFF33CC66);
		// Calls onKeyDown directly, so this tests the activity's key handling rather than key
		// dispatch.
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(1, photos().length);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadPhotoButton).getVisibility());
	}

	@Test
	public void emptyPictureHintsSaveFailure() throws Exception
	{
		PhotoActivity activity = AppHost.launch().get();
		// No picture was set, so the camera hands back the zero-length array that launch left, and
		// saving fails with a hint.
		activity.findViewById(R.id.takePhotoButton).performClick();
		assertTrue(AppHost.hinted("保存失败，请检查sd卡是否可写。"));
		assertEquals(View.GONE, activity.findViewById(R.id.uploadPhotoButton).getVisibility());
	}

	@Test
	public void backReturnsToPreview() throws Exception
	{
		PhotoActivity activity = AppHost.launch().get();
		AppHost.PictureCamera.picture = AppHost.jpeg(320, 240, 0xFF33CC66);
		activity.findViewById(R.id.takePhotoButton).performClick();
		// Taking a picture stops the preview; back restarts it and restores the three buttons.
		assertFalse(shadowOf(AppHost.camera(activity)).isPreviewing());
		activity.findViewById(R.id.backButton).performClick();
		assertTrue(shadowOf(AppHost.camera(activity)).isPreviewing());
		assertEquals(View.GONE, activity.findViewById(R.id.uploadPhotoButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.backButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.takePhotoButton).getVisibility());
	}

	@Test
	public void imageHelpersReadExifTurnAndDecode() throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "exif.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(AppHost.jpeg(40, 20, 0xFFFFFFFF));
		out.close();
		// A fresh JPEG has no orientation tag and reads as 0 degrees; after it is tagged ROTATE_90
		// it reads as 90.
		assertEquals(0, PhotoActivity.readPictureDegree(file.getPath()));
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		assertEquals(90, PhotoActivity.readPictureDegree(file.getPath()));
		// Turning a 40 by 20 bitmap by 90 degrees swaps its sides to 20 by 40, while decoding at 0
		// degrees keeps the width of 40.
		Bitmap turned = PhotoActivity.rotatingImageView(90, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertEquals(40, PhotoActivity.setImageBitmap(AppHost.jpeg(40, 20, 0xFFFFFFFF), 0).getWidth());
	}
}

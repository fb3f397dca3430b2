package com.synodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.SynodorServer;

/** The device's and the host's part around PhotoActivity in the tests and the start. */
final class AppHost
{
	static final int PORT = Integer.getInteger("http.proxyPort");

	/** the camera's picture: a real JPEG where the test gives one */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera
	{
		static byte[] picture = new byte[0];
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg)
		{
			jpeg.onPictureTaken(picture, camera);
		}

		/** as on a device, a copy of the settings: a change takes effect through setParameters */
		@Implementation
		protected Camera.Parameters getParameters()
		{
			Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
					ReflectionHelpers.ClassParameter.from(Camera.class, camera));
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}
	}

	private AppHost()
	{
	}

	static SynodorServer startServer() throws Exception
	{
		return new SynodorServer(PORT);
	}

	/** a fresh process: PhotoActivity's static state as at class load */
	static void freshProcess() throws Exception
	{
		Object[][] initial =
		{
		{ "inUploading", false },
		{ "locateX", -1.0 },
		{ "locateY", -1.0 },
		{ "locateDegree", 90.0 },
		{ "remoteX", -1.0 },
		{ "remoteY", -1.0 },
		{ "currentId", "" },
		{ "currentPath", "" },
		{ "currentMapPath", "" },
		{ "uploadPath", "" },
		{ "inView", false },
		{ "inAni", false },
		{ "imei", "" },
		{ "filepathString", "" } };
		for (Object[] f : initial)
		{
			Field field = PhotoActivity.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
		PictureCamera.picture = new byte[0];
	}

	/** launched by the manifest's launcher intent, the surface created as the window shows it */
	@SuppressWarnings("unchecked")
	static ActivityController<PhotoActivity> launch() throws Exception
	{
		freshProcess();
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<PhotoActivity> controller = (ActivityController<PhotoActivity>) (Object) Robolectric
				.buildActivity(type, launcher).setup();
		SurfaceView surface = controller.get().findViewById(R.id.photoView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
		return controller;
	}

	static Camera camera(PhotoActivity activity) throws Exception
	{
		Field field = PhotoActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(activity);
	}

	/** the view that the layout labels so, as a user finds it */
	static View find(Activity activity, String label)
	{
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return views.get(0);
	}

	/** an item of the more button's menu */
	static void moreAction(Activity activity, int item)
	{
		find(activity, "更多").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** the bitmap that an image view shows */
	static Bitmap shown(View view)
	{
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	static byte[] jpeg(int width, int height, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** runs what the app's threads post to the main looper until the condition holds */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("timed out");
		}
	}

	/** waits for the config lookup to point serverURL at the stand-in */
	static void awaitServer(PhotoActivity activity) throws InterruptedException
	{
		await(() -> activity.serverURL.equals("http://127.0.0.1:" + PORT + "/"));
	}

	/** whether every thread that the app started has ended */
	static boolean appThreadsEnded()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().startsWith(PhotoActivity.class.getName() + "$")
						&& frame.getMethodName().equals("run"))
				{
					return false;
				}
			}
		}
		return true;
	}

	/** whether the app has hinted this since the last forget */
	static boolean hinted(String text)
	{
		return ShadowToast.showedToast(text);
	}
}

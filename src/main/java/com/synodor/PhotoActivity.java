/*
 * Shows a live camera preview, captures a photo, shrinks it on external storage, and on upload
 * sends it with the device's latest location to a server, which answers with another picture and a
 * coordinate pair. A worker thread does the upload, fetches the returned picture and a static map
 * image, and posts them through imgHandler to the UI thread. The UI thread saves both files,
 * records a row in the "data" table and shows them as a two-sided card flipped by a 3D rotation. A
 * Gallery backed by the same table reopens earlier exchanges. Static fields carry state between
 * camera callbacks, worker threads and UI handlers, and sensor changes trigger autofocus while the
 * preview runs.
 */
package com.synodor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends Activity
{
	/**
	 * Set true just before an upload thread starts and cleared by imgHandler on any message,
	 * success or error; it blocks a second upload and keeps the database open in onDestroy.
	 */
	private static boolean inUploading = false;
	/**
	 * Latitude from the location listener, and locateY below holds longitude; both stay -1 until
	 * the first fix arrives and are sent with each upload.
	 */
	private static double locateX = -1;
	private static double locateY = -1;
	/**
	 * Overwritten by saveToSDCard with the display-based preview rotation at capture time, then
	 * sent with the upload.
	 */
	private static double locateDegree = 90;
	/**
	 * Coordinates of the exchanged picture now on display, set from imgHandler or a gallery row;
	 * remoteX is the latitude used first in the geo URI.
	 */
	private static double remoteX = -1;
	private static double remoteY = -1;
	/**
	 * Server id of the displayed picture, sent by the report action.
	 */
	private static String currentId = "";
	/**
	 * Paths of the displayed picture and its map file; an empty currentPath means nothing has been
	 * shown yet, which the save action checks.
	 */
	private static String currentPath = "";
	private static String currentMapPath = "";
	/**
	 * Absolute path of the last capture saved by MyPictureCallback, used by uploadPhoto.
	 */
	private static String uploadPath = "";
	/**
	 * True while a captured or exchanged picture replaces the preview; takePhoto uses it to choose
	 * between capturing and going back to the camera.
	 */
	private static Boolean inView = false;
	/**
	 * True from the start of the first flip half until the end of the second half; gallery clicks
	 * are refused meanwhile.
	 */
	private static Boolean inAni = false;
	/**
	 * Filled with the device id by the getURL thread and sent with uploads; stays empty if that
	 * lookup fails.
	 */
	private static String imei = "";
	/**
	 * Last picture file written, either by saveToSDCard or by imgHandler; imgHandler stores it as
	 * the imagepath column.
	 */
	private static String filepathString = "";
	public static int degree = 0;
	/**
	 * Built with the activity as context when the instance is constructed; it is opened in init
	 * before the gallery queries it.
	 */
	DBHelper dbHelper = new DBHelper(this);
	/**
	 * Address of a text file whose body getURL reads as the host name for serverURL.
	 */
	public String baseUrl = "http://config.example/synodor.txt";
	/**
	 * Default server base, replaced at startup by getURL if the fetch succeeds; it must end in "/"
	 * because request paths are appended directly.
	 */
	public String serverURL = "http://203.0.113.76/";

	/**
	 * Closes the database and releases the camera if they are still held when the object is
	 * finalized; any exception is logged so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (dbHelper != null)
			{
				if (dbHelper.isOpen())
				{
					dbHelper.close();
				}
				dbHelper = null;
			}
			if (camera != null)
			{
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		super.finalize();
	}

	/**
	 * Created in locateInit; myListener writes each fix into locateX and locateY.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Enables GPS, asks for bd09ll coordinates, at most two POIs and no cached fixes; it must run
	 * after mLocationClient is created and before start.
	 */
	private void setLocationOption()
	{
		try
		{
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setServiceName("com.baidu.location.service_v2.9");
			option.setPoiExtraInfo(true);
			option.setPriority(2);
			option.setPoiNumber(2); // 最多返回POI个数
			option.disableCache(true); // 禁止启用缓存定位
			mLocationClient.setLocOption(option);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * init must come first: it opens the database that initPics' adapter queries, starts the
	 * server-address fetch and binds the camera surface; locateInit then starts location updates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		init();
		locateInit();
		initPics();
	}

	/**
	 * Finishing in onStop ends the activity whenever it leaves the screen, so a return always goes
	 * through onCreate again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i("onstop", "onstop");
		finish();
	}

	/**
	 * Stopping the location client here ends callbacks that would otherwise keep writing locateX
	 * and locateY after the screen is gone.
	 */
	@Override
	protected void onDestroy()
	{
		// 交换还在进行时数据库留着，让回来的图片仍能存入图库
		if (dbHelper.isOpen() && !inUploading)
		{
			dbHelper.close();
		}
		if (mLocationClient != null)
		{
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	// 地图缩放级别：坐标在中国经纬度范围内时放大显示
	private static int getZoom(double y, double x)
	{
		// y is tested against the 73–135 band and x against 4–53; the download worker calls this
		// with longitude first, so getZoom(116.40, 39.91) passes every check and returns 9, while
		// (-1, -1) returns 5.
		if (y < 73 || y > 135 || x < 4 || x > 53)
		{
			return 5;
		}
		return 9;
	}

	/**
	 * 定位使用的初始化部分
	 * 
	 */
	private void locateInit()
	{
		// The listener is registered before start so the first fix is delivered; any failure is
		// only logged.
		try
		{
			mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			setLocationOption();
			mLocationClient.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the latest fix into Html.X and Html.Y so Html works with the same coordinates as this
	 * activity.
	 */
	private void SetHtmlXY()
	{
		Html.X = locateX;
		Html.Y = locateY;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.display, menu);
		return true;
	}

	/**
	 * The about item opens a credits dialog; every item returns true, so the menu event counts as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.about:
			// 单击之后的动作
			Tools.showDialog(this,
					"开发 : Alex.W \r\n美工 : 阿明\r\n设计 : Jordan.M");
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reads the screen size, opens the database, starts the server-address thread, clamps the size
	 * used for map requests, wires the camera surface and buttons, and builds the autofocus
	 * callback.
	 */
	private void init()
	{
		setTitle("陌图");
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		if (!dbHelper.isOpen())
		{
			dbHelper.open();
		}
		dbHelper.isTableExist("data");
		try
		{
			// The address fetch runs in parallel, so an upload started before it finishes still
			// uses the default serverURL.
			getURL down = new getURL();
			Thread downloadThread = new Thread(down);
			downloadThread.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// 如果尺寸过大，则进行一次缩小
		if (screenWidth > 1024)
		{
			// Both sides are scaled to keep the aspect ratio: a 1080x1920 screen becomes 1024x1820
			// here, then the next check gives 576x1024, which becomes the static map size.
			screenHeight = (int) (screenHeight * (float) (1024.0 / screenWidth));
			screenWidth = 1024;
		}
		if (screenHeight > 1024)
		{
			screenWidth = (int) (screenWidth * (float) (1024.0 / screenHeight));
			screenHeight = 1024;
		}
		surfaceView = (SurfaceView) this.findViewById(R.id.photoView);
		mySensorEventListener = new MySensorEventListener();
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Push-buffer surfaces are required for camera preview on older platform versions.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		// SurfaceCallback opens the camera when the surface appears and releases it when the
		// surface goes away.
		surfaceView.getHolder().addCallback(new SurfaceCallback()); 
		uploadButton = (ImageButton) findViewById(R.id.takePhotoButton);
		uploadButton.setEnabled(true);
		focusImage = (ImageView) findViewById(R.id.focus_rectangle);
		backButton = (ImageButton) findViewById(R.id.backButton);
		takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
		// Allows sensor-driven autofocus to fire and shows the capture button.
		startPhoto();
		// Clears infocus and hides the focus rectangle whether focusing succeeded or failed, so
		// the next large sensor change can start another focus.
		myAutoFocusCallback = new Camera.AutoFocusCallback()
		{ 
			@Override
			public void onAutoFocus(boolean success, Camera camera)
			{
				if (success)
				{
					Log.e("focus", "success");
				}
				else
				{
					Log.e("focus", "fail");
				}
				infocus = false;
				focusImage.setVisibility(View.GONE); 
			}
		};
	}

	/**
	 * A focus starts only when capture is allowed, no focus is running and the preview is live;
	 * setting infocus before takeFocus makes a burst of sensor events start just one focus.
	 */
	private void autofocus()
	{ 
		if (canPhoto && !infocus&&isRecord)
		{
			Log.e("focus", "true");
			infocus = true;
			takeFocus();
		}
	}

	private ImageView focusImage;
	ProgressBar progressbar;
	private SensorManager sensorManager = null;
	/**
	 * Screen size after clamping to 1024 on each side; used as the static map request size.
	 */
	int screenWidth;
	int screenHeight;
	private Camera camera;
	private SurfaceView surfaceView = null;

	private MySensorEventListener mySensorEventListener;

	/**
	 * Called from init; canPhoto gates autofocus.
	 */
	public void startPhoto()
	{
		canPhoto = true; 
		takePhotoButton.setVisibility(View.VISIBLE);
	}

	public void stopPhoto()
	{
		canPhoto = false;
	}

	/**
	 * Holds the last parameter set read from the camera.
	 */
	private Camera.Parameters parameters = null;
	private Camera.AutoFocusCallback myAutoFocusCallback = null;
	Bundle bundle = null;
	ImageButton uploadButton;
	ImageButton takePhotoButton;
	private Boolean canPhoto = true;

	/**
	 * When the surface is created the camera is opened; when it changes size, picture settings are
	 * applied to match; when it is destroyed the camera is released.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback
	{
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height)
		{
			// Retries opening the camera here if surfaceCreated failed to get one.
			if(camera==null)
			{
				initCamera(holder);
			}
			// Preview and picture size are set to the surface size; if the camera rejects any
			// value, setParameters throws, the error is logged and earlier settings stay in force.
			try
			{
				// 设置参数
				parameters = camera.getParameters(); // 获取各项参数
				parameters.setPictureFormat(PixelFormat.JPEG); // 设置图片格式
				parameters.setPreviewSize(width, height); // 设置预览大小
				parameters.setPreviewFrameRate(5); // 设置每秒显示5帧
				parameters.setPictureSize(width, height); // 设置保存的图片尺寸
				parameters.setJpegQuality(80); // 设置照片质量
				parameters.setFocusMode("auto");
				camera.setParameters(parameters);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.e("camera", "error");
			}
		}
		
		/**
		 * Order matters: the camera is opened, bound to the surface, oriented from the display
		 * rotation and previewing before autoFocus is called, since autofocus needs a running
		 * preview.
		 */
		public void initCamera(SurfaceHolder holder)
		{
			try
			{
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
				camera.setDisplayOrientation(getPreviewDegree(PhotoActivity.this)); 
				startCamera();
				camera.autoFocus(myAutoFocusCallback); 
				parameters = camera.getParameters();
				parameters.setFocusMode("auto");
				camera.setParameters(parameters);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.e("camera", "error");
			}
		}
		

		/**
		 * Opens the camera as soon as the surface exists, before any size change arrives.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			initCamera(holder);
		}

		/**
		 * Releasing here frees the camera for other apps while the surface is gone.
		 */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if (null != camera)
			{
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Registered for orientation and accelerometer in onResume; each event's squared magnitude is
	 * compared with the value from the last event that triggered focus.
	 */
	private final class MySensorEventListener implements SensorEventListener
	{
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
				{ 
					float x = event.values[0]; 
					float y = event.values[1];
					float z = event.values[2];
					float cal = x * x + y * y + z * z;
					// lastOri changes only when the threshold is crossed, so slow drift adds up
					// until the total change exceeds 5000 and then triggers a focus.
					if (Math.abs(cal - lastOri) > 5000)
					{
						autofocus();
						lastOri = cal;
					}
				}
				else
				{ 
					// Any other sensor is handled as the accelerometer, the only other one
					// registered.
					float x = event.values[0]; 
					float y = event.values[1];
					float z = event.values[2];
					float cal = x * x + y * y + z * z;
					// At rest the squared magnitude is about 9.81², or 96.2; a jolt to magnitude
					// 11 gives 121, a difference near 25 that passes the threshold of 20, starts a
					// focus and stores 121.
					if (Math.abs(cal - lastAcc) > 20)
					{
						autofocus();
						lastAcc = cal;
					}
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	}

	private float lastOri = 0;
	private float lastAcc = 0;
	private boolean infocus = false;
	ImageButton backButton = null;

	// 点击拍摄按钮会调用这个方法
	public void takePhoto(View v)
	{
		if (inView)
		{
			retake();
		}
		else if (camera != null)
		{
			try
			{
				camera.takePicture(null, null, new MyPictureCallback()); 
				uploadButton.setEnabled(true);
				inView = true;
			}
			catch (Exception ex)
			{
				try
				{
					camera.startPreview();
				}
				catch (Exception ex2)
				{
					ex.printStackTrace();
					hint("摄像头没有准备好，请稍后重试。");
				}
			}
		}
	}

	public void hint(String content)
	{
		hint(content, false);
	}

	/**
	 * Shows a toast lifted by a vertical margin of 0.2 of the screen height; isLong picks the long
	 * duration.
	 */
	public void hint(String content, Boolean isLong)
	{
		Toast toast = Toast.makeText(getApplicationContext(), content, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		toast.setMargin(0, 0.2f);
		toast.show();
	}

	/**
	 * Shows the uploading toast and starts the upload of uploadPath; with an empty path or an
	 * upload already running, initDownloadAndUploadThread starts nothing.
	 */
	public void uploadPhoto(View v)
	{
		backButton.setVisibility(View.GONE);
		hint("正在上传中，请稍候...",false);
		initDownloadAndUploadThread(uploadPath);
		inView = true;
	}
	
	/**
	 * Restores the capture button in place of the upload button.
	 */
	public void displayPhoto()
	{
		ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadPhotoButton);
		ImageButton takephotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
		uploadButton.setVisibility(View.GONE);
		takephotoButton.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Toggles the gallery strip.
	 */
	public void showGallery(View v)
	{

		showPics();

	}

	public void backToPhoto(View v)
	{
		retake(); 
		backButton.setVisibility(View.GONE);
	}

	/**
	 * isRecord is set only after startPreview succeeds, so a failure leaves it false and a later
	 * call tries again.
	 */
	private void startCamera()
	{
		if (!isRecord)
		{
			try
			{
				camera.startPreview();
				isRecord = true;
			}
			catch (Exception ex)
			{
				hint("摄像头无法打开，请检查");
			}
		}
	}

	/**
	 * Hides the displayed picture and both card faces, shows the surface, restarts the preview if
	 * needed, restores the buttons and clears inView; the faces are null-checked because
	 * startDisplay sets them.
	 */
	public void retake()
	{
		Log.i("retake", "1");
		ImageView im = (ImageView) findViewById(R.id.displayImage);
		im.setVisibility(View.GONE);
		if (mLayoutFront != null)
		{
			mLayoutFront.setVisibility(View.GONE);
		}
		if (mLayoutBack != null)
		{
			mLayoutBack.setVisibility(View.GONE);
		}
		surfaceView.setVisibility(View.VISIBLE);
		if (!isRecord)
		{
			startCamera();
		}
		ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadPhotoButton);
		ImageButton takephotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
		uploadButton.setVisibility(View.GONE);
		takephotoButton.setVisibility(View.VISIBLE);
		Log.i("retake", "2");
		inView = false;
	}

	/**
	 * Saves the JPEG with the current display rotation; on success it stops the preview, stores
	 * the path for upload and swaps the capture button for upload and back buttons.
	 */
	private final class MyPictureCallback implements Camera.PictureCallback
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			try
			{
				int degree = getPreviewDegree(PhotoActivity.this);
				String filename = saveToSDCard(data, degree);
				if (filename == "")
				{
					hint("保存失败，请检查sd卡是否可写。");
				}
				else
				{
					infocus = false;
					focusImage.setVisibility(View.GONE);
					camera.stopPreview();
					isRecord = false;
					uploadPath = filename;
					ImageButton uploadButton = (ImageButton) findViewById(R.id.uploadPhotoButton);
					ImageButton takephotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
					uploadButton.setVisibility(View.VISIBLE);
					takephotoButton.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
					
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the displayed picture and map files, then removes the row by imagepath, doubling any
	 * double quote so the path stays inside the quoted SQL literal; the gallery is refreshed and
	 * the preview restored.
	 */
	public void deletePic()
	{
		try
		{
			File picFile = new File(currentPath);
			if (picFile.exists())
				picFile.delete();
			File mapFile = new File(currentMapPath);
			if (mapFile.exists())
				mapFile.delete();
			dbHelper.execSQL("delete from data where imagepath=\""+currentPath.replace("\"", "\"\"")+"\"");
			refreshGallery();
			retake();
			hint("删除成功");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			hint("删除失败，请检查权限情况。");
		}
	}

	/**
	 * The dialog items map by index: 0 saves to the media store, 1 opens a map app, 2 asks to
	 * confirm deletion, 3 reports currentId, 4 sends written advice.
	 */
	@SuppressWarnings("deprecation")
	public void moreAction(View v)
	{
		new AlertDialog.Builder(this)
				.setTitle("更多功能")
				.setItems(new String[]
				{ "保存图片", "地图定位", "删除图片", "内容举报", "意见建议" },
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
								case 0:
									if (currentPath == "")
									{
										hint("请先拍照上传获得图片或浏览图库");
									}
									else
									{
										try
										{
											// insertImage copies the file into the system media
											// store and returns a content URI string; a
											// media-mounted broadcast is then sent for that URI
											// before the resolved path is shown.
											String path = MediaStore.Images.Media
													.insertImage(
															getContentResolver(),
															currentPath, "", "");
											Log.i("savepath1", currentPath);
											Log.i("savepath2", path);
											sendBroadcast(new Intent(
													Intent.ACTION_MEDIA_MOUNTED,
													Uri.parse(path)));
											hint("保存成功，您可以在手机自带的图库软件中浏览了。\r\n图片地址: "
													+ Tools.getPath(Uri.parse(path),
															PhotoActivity.this),
													true);
										}
										catch (FileNotFoundException e)
										{
											e.printStackTrace();
											hint("保存失败，请检查sd卡情况。");
										}
										catch (ActivityNotFoundException e)
										{
											e.printStackTrace();
											hint("您的手机未安装图库软件");
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
											hint("发生错误，请检查");
										}
									}
									break;
								case 1:
									try
									{
										// Builds a "geo:latitude,longitude" URI from remoteX and
										// remoteY; startActivity throws ActivityNotFoundException
										// when no app handles it.
										Uri uri = Uri.parse("geo:"
												+ String.valueOf(remoteX) + ","
												+ String.valueOf(remoteY));
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
									}
									catch (ActivityNotFoundException e)
									{
										e.printStackTrace();
										hint("您的手机未安装地图软件");
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
										hint("发生错误，请检查");
									}
									break;
								case 2:
									new AlertDialog.Builder(PhotoActivity.this)
											.setTitle("确认要删除这个图片吗")
											.setPositiveButton("确定",
													new DialogInterface.OnClickListener()
													{
														public void onClick(
																DialogInterface dialoginterface,
																int i)
														{
															deletePic();
														}
													})
											.setNegativeButton("取消", null)
											.show();
									break;
								case 3:
									try
									{
											// The request runs on its own thread as serverURL +
											// "motu/report.php?id=" + currentId; the thanks toast
											// is shown at once without waiting for the reply.
											uploadToServer report=new uploadToServer();
											report.path="motu/report.php?";
											report.data="id="+currentId;
											Log.i("report", report.data);
											Thread reportThread = new Thread(report);
											reportThread.start();
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
									try
									{
									hint("举报成功，感谢您的监督和信念。");
									}
									catch (Exception ex2)
									{
									}
									
									break;
									case 4:
										try
										{
											// The text is URL-encoded in UTF-8 so it can be
											// appended as a query value, then sent on its own
											// thread without waiting for a reply.
											EditText inputAdvice = new EditText(
													PhotoActivity.this);
											AlertDialog.Builder builder = new AlertDialog.Builder(
													PhotoActivity.this);
											builder.setTitle("您的意见")
													.setIcon(
															android.R.drawable.ic_dialog_info)
													.setView(inputAdvice)
													.setNegativeButton("取消", null);
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener()
													{
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															try
															{
																String resultString = URLEncoder
																		.encode(inputAdvice
																				.getText()
																				.toString(),
																				"utf-8");
																uploadToServer advice=new uploadToServer();
																advice.path="motu/advice.php?";
																advice.data="data="+resultString;
																Log.i("advice", advice.data);
																Thread adviceThread = new Thread(advice);
																adviceThread.start();
																

															}
															catch (Exception ex)
															{
																ex.printStackTrace();
															}
															hint("提交成功,感谢您宝贵的建议。");
														}
													});
											builder.show();
										}
										catch (Exception ex)
										{
											hint("网络出错，请稍后再试，谢谢您的支持。");
										}
										break;
								}
							}
						}).show();
	}

	/**
	 * True while the preview runs; set by startCamera and cleared on capture and in startDisplay.
	 */
	public boolean isRecord = false;

	/**
	 * The degree argument is not applied; the bytes are only decoded.
	 */
	public static Bitmap setImageBitmap(byte[] data, int degree)
	{
		return byte2Bitmap(data);
	}

	/** 将byte数组转换成bitmap */
	private static Bitmap byte2Bitmap(byte[] data)
	{
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Writes the raw JPEG to a "synodor" folder under a name with one-second resolution, then
	 * decodes it with a power-of-two sample size aimed at roughly 100 KB and overwrites the same
	 * file at quality 90; returns the absolute path, or "" on any failure.
	 */
	public static String saveToSDCard(byte[] data, int degree)
			throws IOException
	{
		String filename = "";
		try
		{
			locateDegree = degree;
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			filename = format.format(date) + ".jpg";
			File fileFolder = new File(Environment.getExternalStorageDirectory()
					+ "/synodor/");
			// mkdir creates only the last folder; this folder must also exist before imgHandler
			// creates its "download" subfolder.
			if (!fileFolder.exists())
			{
				fileFolder.mkdir();
			}
			Log.e("path", fileFolder.getPath());
			Log.e("dgree", String.valueOf(degree));
			File jpgFile = new File(fileFolder, filename);
			FileOutputStream outputStream = new FileOutputStream(jpgFile);
			outputStream.write(data);
			outputStream.close();
			float size = jpgFile.length();
			final float sampleSize = 100f * 1024;// 100K
			Log.i("trueSize", String.valueOf(size));
			// Example: 850 KB gives z = 8.5, exp ≈ 3.09, ze = 4 and a sample size of 16; 150 KB
			// gives exp ≈ 0.58, so ze stays 0 and files up to 200 KB keep full resolution.
			float z = size / sampleSize;
			float exp = (float) (Math.log10(z) / Math.log10(2));
			int ze = 0;
			if (exp > 1)
				ze = (int) Math.ceil(exp);
			Log.i("exp", String.valueOf(ze));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = (int) Math.pow(2, ze);
			// With a power-of-two inSampleSize n, width and height are each decoded at 1/n.
			Bitmap bmp = BitmapFactory.decodeFile(jpgFile.getPath(), options);
			FileOutputStream out = new FileOutputStream(jpgFile.getAbsolutePath());
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			filepathString = jpgFile.getAbsolutePath();
			Log.e("path", filepathString);
			Log.e("truesize2", String.valueOf(jpgFile.length()));
			if (bmp != null)
				bmp.recycle();
			out.close();
			filename = jpgFile.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			filename = "";
		}
		return filename;
	}

	/**
	 * 选择变换
	 * 
	 * @param angle
	 *            旋转角度，可正可负
	 * @param bitmap
	 *            原图
	 * @return 旋转后的图片
	 */
	public static Bitmap rotatingImageView(int angle, Bitmap bitmap)
	{
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Rotates around the origin; createBitmap with filtering returns a new bitmap sized to the
		// rotated bounds and leaves the source as it was.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path)
	{
		// Maps EXIF orientation to 90, 180 or 270; every other value, flips included, and any read
		// failure give 0.
		int degree = 0;
		try
		{
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.e("degree", String.valueOf(degree));
		return degree;

	}

	/**
	 * Returning true marks every touch that reaches the activity as handled.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event != null)
		{
			event.getAction();
		}
		return true;
	}

	/**
	 * The hardware camera key captures only on the first press, not on repeats, and only while the
	 * preview runs; unlike takePhoto it leaves inView unchanged, and the key is then passed on to
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_CAMERA:
			if (camera != null && event.getRepeatCount() == 0 && isRecord)
			{
				try
				{
					camera.takePicture(null, null, new MyPictureCallback());

				}
				catch (Exception ex)
				{

					ex.printStackTrace();
					hint("摄像头没有准备好，请稍后重试。");
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the focus rectangle and starts autofocus; the callback built in init hides the
	 * rectangle again.
	 */
	public void takeFocus()
	{
		if (camera != null)
		{
			try
			{
				// 将聚焦的图片显示出来
				focusImage.setVisibility(View.VISIBLE);
				// 调用聚焦
				camera.autoFocus(myAutoFocusCallback);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

	public void upload(View v) throws Exception
	{
	}

	ImageAdapter imageAdapter;
	/**
	 * Binds the gallery; a click loads the row at that position through the limit "position,1"
	 * (offset, count), so position 3 reads the fourth row, with no ordering argument passed.
	 */
	private void initPics()
	{
		imageAdapter = new ImageAdapter(this);
		Gallery g = (Gallery) findViewById(R.id.gallery1);
		g.setAdapter(imageAdapter);
		g.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{ 
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id)
			{
				// Clicks are refused while a card flip runs.
				if(inAni){
					hint("上一张图片还没看完哩，稍等下再切换吧。");
				}else{
					Cursor c = null;
					try
					{
						c = dbHelper.findInfo("data",new String[]{"imagepath","mappath","x","y","picid"},
								null, null, null, null, null,String.valueOf(position)+",1",false);
						if (c.moveToFirst())
						{ 
							String picpath=c.getString(0);
							String mappath=c.getString(1);
							double x=c.getDouble(2);
							double y=c.getDouble(3);
							String picid=c.getString(4);
							final BitmapFactory.Options options = new BitmapFactory.Options(); 
							// The previous bitmaps are recycled before new ones are decoded into
							// the same fields.
							freeBmp();
							remoteBmp=BitmapFactory.decodeFile(picpath,options);
							// A saved map is used only when both coordinates exceed 1; otherwise
							// the placeholder drawable is used.
							if(isMapCanUse(x,y))
							{
								mapBitmap=BitmapFactory.decodeFile(mappath,options);
							}
							else {
								mapBitmap = BitmapFactory.decodeResource(getResources(),
										R.drawable.hidehint);
							} 
							mapBitmap=BitmapFactory.decodeFile(mappath,options); 
							// startDisplay acts only when both bitmaps decoded and are not
							// recycled; the fields below are updated in either case.
							startDisplay(picpath,mappath); 
							remoteX=x;
							remoteY=y;
							currentId=picid;
							if(infocus)
							{
								focusImage.setVisibility(View.GONE); 
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// The cursor is closed on every path, including exceptions.
						if (c != null)
						{
							c.close();
						}
					}
				}
			}
		});

	}

	/**
	 * notifyDataSetChanged makes the gallery call getCount again, re-reading the table's row
	 * count.
	 */
	private void refreshGallery()
	{
		if (imageAdapter != null)
			imageAdapter.notifyDataSetChanged();
	}

	private void hidePics()
	{
		Gallery g = (Gallery) findViewById(R.id.gallery1);
		g.setVisibility(View.GONE);
	}

	/**
	 * The gallery is refreshed only when it becomes visible, so rows added while it was hidden
	 * appear.
	 */
	private void showPics()
	{
		Gallery g = (Gallery) findViewById(R.id.gallery1);
		int state = g.getVisibility();
		if (state == View.VISIBLE)
		{
			g.setVisibility(View.GONE);
		}
		else
		{
			g.setVisibility(View.VISIBLE);
			refreshGallery();
		}
	}

	/**
	 * Both coordinates must exceed 1: (39.9, 116.4) passes, while (0.5, 116.4) or any -1 value
	 * uses the placeholder.
	 */
	Boolean isMapCanUse(double x,double y)
	{
		if(x>1&&y>1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each position maps to the nth row of the "data" table; every getView call decodes a fresh
	 * thumbnail at a quarter of the size and reuses no views.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		private int lastCount = -1;
		private Context mContext;
		private Integer[] mImageIds =
		{ };

		/**
		 * Reads the gallery item background from the activity's styled attributes and recycles the
		 * TypedArray straight away.
		 */
		public ImageAdapter(Context c)
		{
			initDb();
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
			mContext = c;
		}
		private void initDb()
		{
		}

		/**
		 * Returns 0 when the database is closed, the table is missing or the query throws; an
		 * empty table shows a hint toast each time the gallery asks for the count.
		 */
		public int getCount()
		{
			int c = 0;
			try
			{
				if (dbHelper != null && dbHelper.isOpen())
				{
					if (!dbHelper.isTableExist("data"))
					{
						hint("还没有图片哩，先去交换一张吧。");
					}
					else
					{
						c = dbHelper
								.getCount("select count(*) from data;");
						lastCount = c;
						if(c<=0)
						{
							hint("还没有图片哩，先去交换一张吧。");
						}
						Log.i("count", String.valueOf(c));
					}

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return c;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Loads the row's image path and decodes it; any exception, such as a missing row, falls
		 * back to the placeholder, while a file that cannot be decoded yields null from decodeFile
		 * and an empty thumbnail.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView = new ImageView(mContext);
			Bitmap bm=null;
			Cursor c = null;
			try
			{
				Log.i("pic:", String.valueOf(position));
				c = dbHelper.findInfo("data",new String[]{"imagepath"},
						null, null, null, null, null,String.valueOf(position)+",1",false);
				c.moveToFirst();
				String picpath=c.getString(0);
				final BitmapFactory.Options options = new BitmapFactory.Options(); 
				options.inSampleSize=4;
				bm=BitmapFactory.decodeFile(picpath,options);
			}
			catch (Exception e)
			{
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.hidehint);
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Every thumbnail is stretched to a fixed 300x208 pixel cell.
			imageView.setLayoutParams(new Gallery.LayoutParams(300, 208));
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}

		int mGalleryItemBackground;

	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener
	{

		/**
		 * Null results are ignored, so the last fix, or -1 before any, stays in place.
		 */
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			if (location != null)
			{
				locateX = location.getLatitude();
				locateY = location.getLongitude();
				SetHtmlXY();
				Log.e("locate", String.valueOf(locateX));
			}
		}

		/**
		 * Requested by initDownloadAndUploadThread through requestPoi; it updates the same fields
		 * as a normal fix.
		 */
		public void onReceivePoi(BDLocation poiLocation)
		{
			if (poiLocation != null)
			{
				locateX = poiLocation.getLatitude();
				locateY = poiLocation.getLongitude();
				SetHtmlXY();
				Log.e("locate", String.valueOf(locateX));
			}
		}
	}

	/**
	 * Maps display rotation to the preview orientation: ROTATION_0 gives 90, ROTATION_90 gives 0,
	 * ROTATION_180 gives 270 and ROTATION_270 gives 180; the result is also stored as locateDegree
	 * when a photo is saved.
	 */
	public static int getPreviewDegree(Activity activity)
	{
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation)
		{
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		Log.e("dgree", String.valueOf(degree));
		return degree;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Registers for orientation and accelerometer at UI rate; onPause unregisters so sensors stop
	 * while the screen is hidden.
	 */
	@Override
	protected void onResume()
	{ 
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(mySensorEventListener, sensor,
				SensorManager.SENSOR_DELAY_UI);
		Sensor sensor2 = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(mySensorEventListener, sensor2,
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	@Override
	protected void onPause()
	{ 
		sensorManager.unregisterListener(mySensorEventListener);
		super.onPause();
	}

	/**
	 * Setup a new 3D rotation on the container view.
	 * 
	 * @param position
	 *            a value above -1 turns to the back side, -1 turns back to the
	 *            front side
	 * @param start
	 *            the start angle at which the rotation must begin
	 * @param end
	 *            the end angle of the rotation
	 */
	private void applyRotation(int position, float start, float end)
	{
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f; 
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		// A front tap runs 0 to 90 and a back tap 360 to 270; each ends edge-on, fillAfter holds
		// that angle and the listener then starts the swap and second half.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		mContainer.startAnimation(rotation);
	}

	private ViewGroup mContainer;
	/**
	 * Card faces assigned by startDisplay: the picture on the front, the map on the back.
	 */
	private ImageView mLayoutFront;
	private ImageView mLayoutBack;

	/**
	 * Must run after startDisplay assigns both faces; a front tap flips to the map, a back tap
	 * flips back.
	 */
	private void initRotate()
	{
		// Use a ViewGroup to display the two sides of the card
		mContainer = (ViewGroup) findViewById(R.id.frameLayout1);
		mLayoutFront.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				applyRotation(1, 0, 90);
			}
		});
		mLayoutBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				applyRotation(-1, 360, 270);
			}
		});
	}

	/**
	 * Sets inAni when the first half starts and posts the swap to the container when it ends, so
	 * the swap runs on a later pass of the UI loop.
	 */
	private final class DisplayNextView implements Animation.AnimationListener
	{
		private final int mPosition;

		private DisplayNextView(int position)
		{
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			inAni=true;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			mContainer.post(new SwapViews(mPosition));
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/**
	 * Swaps the views when the container is rotated 90 degrees and thus
	 * invisible, then starts the second half of the rotation.
	 */
	private final class SwapViews implements Runnable
	{
		private final int mPosition;

		public SwapViews(int position)
		{
			mPosition = position;
		}

		/**
		 * While the card is edge-on and unseen the faces swap; a positive position shows the back
		 * and turns 270 to 360, -1 shows the front and turns 90 to 0, decelerating as the first
		 * half accelerated.
		 */
		public void run()
		{
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			if (mPosition > -1)
			{
				mLayoutFront.setVisibility(View.GONE);
				mLayoutBack.setVisibility(View.VISIBLE);
				mLayoutBack.requestFocus();
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY,
						310.0f, false);
			}
			else
			{
				mLayoutBack.setVisibility(View.GONE);
				mLayoutFront.setVisibility(View.VISIBLE);
				mLayoutFront.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f,
						false);
			}
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new DisplayNextViewEnd());
			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Clears inAni only after the second half ends, so gallery clicks are allowed again.
	 */
	private final class DisplayNextViewEnd implements Animation.AnimationListener
	{

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			inAni=false;
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/**
	 * requestPoi asks for a fresh fix, but the worker reads locateX and locateY when it runs and
	 * uses whatever fix has arrived by then; inUploading is set before the thread starts so a
	 * second call is refused.
	 */
	private void initDownloadAndUploadThread(String path)
	{
		mLocationClient.requestPoi();
		Log.e("path", path);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		if (path != null && path != ""&&!inUploading)
		{
			try
			{
				download down = new download();
				down.path = path;
				Thread downloadThread = new Thread(down);
				inUploading = true;
				downloadThread.start();
				progressbar.setVisibility(View.VISIBLE);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				displayPhoto();
				inUploading = false;
				progressbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there; any message,
	 * error or success, clears inUploading.
	 */
	final Handler imgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			inUploading = false;
			if (msg.getData().getBoolean("error"))
			{
				progressbar.setVisibility(View.GONE);
				hint("发生错误，请检查网络是否已经连接。",true);
			}
			else
			{
				Bundle b = msg.getData();
				currentId=b.getString("ID");
				remoteX=b.getDouble("X");
				remoteY=b.getDouble("Y"); 
				byte[] data = b.getByteArray("data");
				byte[] locateData = b.getByteArray("locateData");
				Bitmap bmp=BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap mapBmp;
				// Map bytes are decoded only when the coordinates are usable; otherwise the
				// placeholder is shown.
				if(isMapCanUse(remoteX,remoteY))
				{
					mapBmp=BitmapFactory.decodeByteArray(locateData, 0, locateData.length);
				}
				else {
					mapBmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.hidehint);
				}
				// The picture and map go to "synodor/download" under one timestamp name, the map
				// with a ".map.jpg" ending; savePath ends up holding the map path and
				// filepathString the picture path.
				Date date = new Date();
				final String sdPath = Environment.getExternalStorageDirectory()
						+ "/synodor/download";
				File fileFolder = new File(sdPath);
				if (!fileFolder.exists())
				{
					fileFolder.mkdir();
				}
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String filename = format.format(date);
				File jpgFile = new File(fileFolder, filename + ".jpg");
				String savePath="";
				try
				{
					FileOutputStream out = new FileOutputStream(jpgFile.getAbsolutePath());
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					savePath=jpgFile.getAbsolutePath();
					filepathString=savePath;
					Log.e("savepath",savePath);
					jpgFile = new File(fileFolder, filename + ".map.jpg");
					out = new FileOutputStream(jpgFile.getAbsolutePath());
					mapBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					savePath=jpgFile.getAbsolutePath();
				}
				catch (Exception ex)
				{
					// A write failure returns before a row is inserted, so the gallery never lists
					// a half-saved exchange.
					ex.printStackTrace();
					return;
				} 
				try
				{
					if(!dbHelper.isTableExist("data")){
						hint("无法存储数据，请检查数据库写入权限。");
						return;
					}
					// The row holds the coordinates, both file paths and the server id; gallery
					// clicks read these back, and deletePic removes the row by imagepath.
					ContentValues value = new ContentValues();
					value.put("x", remoteX);
					value.put("y", remoteY);
					value.put("imagepath", filepathString);
					value.put("mappath", savePath);
					value.put("picid",currentId);
					dbHelper.insert("data", value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				hint("交换的图片回来了，点击图片试试。");
				progressbar.setVisibility(View.GONE);
				// Old bitmaps are recycled before the new pair is installed, displayed and added
				// to the gallery.
				freeBmp();
				remoteBmp=bmp;
				mapBitmap=mapBmp;
				startDisplay(filepathString,savePath);
				refreshGallery();
			}
		}
	};
	/**
	 * Bitmaps now on display; freeBmp recycles them but leaves the references set, which is why
	 * startDisplay checks isRecycled.
	 */
	Bitmap remoteBmp=null;
	Bitmap mapBitmap=null;
	/**
	 * Uploads the file with location, rotation and device id, expects a comma-separated reply of
	 * id, latitude and longitude, downloads the exchanged picture and a static map, and posts
	 * everything to imgHandler; error() posts a message with only the error flag.
	 */
	class download implements Runnable
	{
		public String path="";
		private void error()
		{
			Bundle b = new Bundle();
			b.putBoolean("error", true);
			Message m = new Message();
			m.setData(b);
			imgHandler.sendMessage(m);
		}
		public void run()
		{
			try
			{
				// The finally block quits this thread's looper before calling loop, so loop
				// returns at once instead of blocking the thread.
				Looper.prepare();
				String result = "";
				// Fallback coordinates, used when the server sends "-1" for a value.
				double X = 39.914888;
				double Y = 116.403874;
				try { 
					result = Html.uploadFile(serverURL+"motu/upload.php",
							path,locateX, locateY,
							locateDegree, imei);
					Log.e("downloadname info", result);
				}
				catch (Exception ex)
				{ 
					ex.printStackTrace();
					error();
					return ;
				}
				// At least three fields are required; a reply "1234,39.9,116.4" gives id "1234", X
				// 39.9 and Y 116.4.
				String[] ary=result.split(",");
				if(ary.length<3){
					Log.e("downloadname info", "返回值异常");
					error();
					return ;
				}
				String id=ary[0];
				Log.e("id", id);

				if (result == "")
				{
					error(); 
					return ;
				} 
					
					// The exchanged picture is fetched from the uploads folder under the returned
					// id.
					String urlString=serverURL+"motu/uploads/" + id + ".jpg";
					byte[] data = Html.getBytes(urlString );
					
					if (!ary[1].equals("-1"))
						X = Double.parseDouble(ary[1]);
					if (!ary[2].equals("-1"))
						Y = Double.parseDouble(ary[2]); 
					Log.i("X,Y", String.valueOf(X)+","+String.valueOf(Y)+","+String.valueOf(getZoom(X,Y)));
					// The map service takes "longitude,latitude" for centre and marker, hence Y
					// before X; the image size is the clamped screen size, for example 576x1024.
					String locateString="http://api.map.baidu.com/staticimage?width="+(screenWidth)+"&height="+(screenHeight)
							+"&center="+String.valueOf(Y)+","+String.valueOf(X)+"&markers="+String.valueOf(Y)+","+String.valueOf(X)+
							"&markerStyles=l,&zoom="+String.valueOf(getZoom(Y,X));
					Log.e("size", locateString);
					byte[] locateData = Html.getBytes(locateString );
			
				Thread.sleep(20);
				Message msg = new Message();
				// These keys must match the ones imgHandler reads: data, locateData, error, X, Y
				// and ID.
				Bundle b = new Bundle();
				b.putByteArray("data", data);
				b.putByteArray("locateData", locateData);
				b.putBoolean("error", false);
				b.putDouble("X", X);
				b.putDouble("Y", Y);
				b.putString("ID", id);
				msg.setData(b);
				imgHandler.sendMessage(msg);
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
				error();
				return ;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				error();
				return ;
			}
			finally
			{
				try
				{
					Looper.myLooper().quit();
					Looper.loop();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					error();
					return ;
				}
			}
		}
	}
	private void freeBmp(){
		if (remoteBmp != null)
			remoteBmp.recycle();
		if (mapBitmap != null)
			mapBitmap.recycle();
	}
	/**
	 * Recycles the view's drawing-cache bitmap if one exists and is live; the bitmap set by
	 * setImageBitmap is not touched.
	 */
	private void freeImage(ImageView im )
	{
		Bitmap previousbitmap = im.getDrawingCache();
		if (previousbitmap != null && !previousbitmap.isRecycled()) {  
			previousbitmap.recycle();
		} 
	}
	/**
	 * Acts only when both bitmaps exist and are live: stops the preview, records the current
	 * paths, puts the picture on the front face and the map on the back, wires the flip and
	 * long-press menu, and hides the camera surface.
	 */
	private void startDisplay(String remoteFilePath,String mapFilePath)
	{
		if(mapBitmap != null && !mapBitmap.isRecycled() && remoteBmp != null && !remoteBmp.isRecycled())
		{
			inView = true;
			if(camera!=null)
			{camera.stopPreview();}
			isRecord = false;
			infocus=false;
			currentPath = remoteFilePath;
			currentMapPath =mapFilePath;  
			ImageView resultImage = (ImageView) findViewById(R.id.resultImage);
			ImageView locateImage = (ImageView) findViewById(R.id.locateImage);
			freeImage(locateImage);
			freeImage(resultImage);
			locateImage.setImageBitmap(mapBitmap);
			locateImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			resultImage.setImageBitmap(remoteBmp);
			resultImage.setScaleType(ImageView.ScaleType.FIT_CENTER); 
			mLayoutFront=resultImage;
			mLayoutBack=locateImage;
			initRotate();
			ImageView im = (ImageView) findViewById(R.id.displayImage);
			im.setVisibility(View.GONE);
			resultImage.setVisibility(View.VISIBLE);
			// Returning false leaves the long press unconsumed, so the view's click listener can
			// also run when the finger lifts.
			resultImage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					moreAction(v);
					return false;
				}
			});
			displayPhoto();
			surfaceView.setVisibility(View.GONE);
			inView = true;
			infocus=false;
			focusImage.setVisibility(View.GONE);//聚焦图片消失
		}
	}
	
	/**
	 * Sends a GET to serverURL + path + data on its own thread; the reply is ignored and failures
	 * are only logged.
	 */
	class uploadToServer implements Runnable{
		public String data="";
		public String path="";
		public void run()
		{
			try
			{
				Looper.prepare();
				Html.getHtml(serverURL+path+data);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				Looper.myLooper().quit();
				Looper.loop();
			}
		}
	}

	class getURL implements Runnable
	{
		public String data = "";
		public String path = "";

		public void run()
		{ 
			try
			{
				Looper.prepare();  
				serverURL = "http://" + Html.getHtml(baseUrl) + "/"; 
				Log.i("URL",serverURL);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			} 
			try
			{
				TelephonyManager telephonemanage = (TelephonyManager) PhotoActivity.this.getWindow().getContext() .getSystemService(Context.TELEPHONY_SERVICE); 
				imei = telephonemanage.getDeviceId();
				Log.i("imei", imei);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				Looper.myLooper().quit();
				Looper.loop();
			}
		}
	}
}

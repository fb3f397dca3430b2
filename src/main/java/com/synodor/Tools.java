/*
 * Small UI and media helpers: a dialog with a single confirm button, and a lookup that turns an
 * image Uri into a file path.
 */
package com.synodor;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Tools
{
	public static void showDialog(Context context, String text)
	{
		new AlertDialog.Builder(context).setMessage(text).setPositiveButton("确定", null).show();
	}

	/** 媒体库地址对应的文件路径 */
	public static String getPath(Uri uri, Context context)
	{
		// Other schemes give their path directly; content Uris are resolved through the DATA
		// column, with null when the query or its row is missing.
		if (!"content".equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		Cursor c = context.getContentResolver().query(uri, new String[]
		{ MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null)
		{
			return null;
		}
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}
}

/*
 * Keeps one SQLite file with a single table, data, whose rows pair a point (x, y) with an image
 * path, a map path and a picture id. open must run before any query, insert or execSQL, because
 * those use the handle it stores; close drops that handle, so isOpen reports false again. findInfo
 * hands back a live Cursor that the caller must close, while firstInt closes its own cursor.
 */
package com.synodor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地图库数据库：交换回来的图片、地图和坐标
 */
public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Set by open and cleared by close; null means no handle is held.
	 */
	private SQLiteDatabase db = null;

	public DBHelper(Context context)
	{
		super(context, "synodor.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table if not exists data (id integer primary key autoincrement, x double, y double, imagepath text, mappath text, picid text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void open()
	{
		db = getWritableDatabase();
	}

	public boolean isOpen()
	{
		return db != null && db.isOpen();
	}

	@Override
	public synchronized void close()
	{
		super.close();
		db = null;
	}

	public boolean isTableExist(String name)
	{
		return firstInt("select count(*) from sqlite_master where type='table' and name=?", new String[]
		{ name }) > 0;
	}

	public void execSQL(String sql)
	{
		db.execSQL(sql);
	}

	public int getCount(String sql)
	{
		return firstInt(sql, null);
	}

	/** the first column of the query's first row, 0 where there is none */
	private int firstInt(String sql, String[] args)
	{
		Cursor c = db.rawQuery(sql, args);
		try
		{
			// A count(*) query always yields one row, so the 0 fallback applies only to queries
			// that return no rows.
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
		finally
		{
			c.close();
		}
	}

	public Cursor findInfo(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit, boolean distinct)
	{
		return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, ContentValues values)
	{
		return db.insert(table, null, values);
	}
}

/*
 * Opens download.db and keeps its single table, download_info, which SelfDownloadDAO uses to store
 * download segments.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SelfDownloadDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;
	
	private static final String createSql = "create table download_info (_id integer primary key autoincrement, " +
										"_thread_id integer, file_name text, md5 text, start integer, end integer, finished integer)";
	private static final String dropSql = "drop table if exists download_info";
	
	public SelfDownloadDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	/**
	 * Raising DB_VERSION drops and recreates the table, so all stored segment rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(dropSql);
		db.execSQL(createSql);
	}

}

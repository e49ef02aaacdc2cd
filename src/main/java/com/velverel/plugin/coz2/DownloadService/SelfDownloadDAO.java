/*
 * Reads and writes the download_info table created by SelfDownloadDbHelper. Each row records one
 * segment of a file: its name, md5, start, end and how much of it is finished. Rows are added as a
 * batch, updated one segment at a time by file name and start, read back all together, and deleted
 * per file. Each data method opens its own database handle and closes it before returning, so no
 * connection is held between calls.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SelfDownloadDAO {
	
	private SelfDownloadDbHelper dbHelper = null;
	
	public SelfDownloadDAO(Context context) {
		dbHelper = new SelfDownloadDbHelper(context);
	}
	
	/**
	 * 将线程列表插入表中
	 * @param threadList 线程列表
	 */
	public void insertDownloadThreads(List<SelfDownloadModel> threadList) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// One transaction covers the whole list, so the rows are committed together when
		// endTransaction runs after setTransactionSuccessful.
		db.beginTransaction();
		for (SelfDownloadModel thread : threadList) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("file_name", thread.getFileName());
			contentValues.put("md5", thread.getMd5());
			contentValues.put("start", thread.getStart());
			contentValues.put("end", thread.getEnd());
			contentValues.put("finished", thread.getFinished());
			db.insert("download_info", null, contentValues);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * 更新指定的线程
	 * @param finished 已完成下载总大小
	 * @param fileName 下载的文件名
	 * @param start 下载的起始点位置
	 */
	public void updateDownloadThread(int finished, String fileName, int start) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only a row matching both the file name and the start changes; with no match nothing is
		// updated.
		db.execSQL("update download_info set finished = ? where file_name = ? and start = ?",
			new Object[] { finished, fileName, start });
		db.close();
	}
	
	/**
	 * 选择所有线程
	 * @return 线程列表
	 */
	public List<SelfDownloadModel> selectAllThreads() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<SelfDownloadModel> threadList = new ArrayList<SelfDownloadModel>();
		// An empty selection with no arguments returns every row for every file.
		Cursor cursor = db.query("download_info", null, "", new String[] {}, null, null, null);
		while (cursor.moveToNext()) {
			SelfDownloadModel thread = new SelfDownloadModel();
			thread.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
			thread.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
			thread.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			thread.setStart(cursor.getInt(cursor.getColumnIndex("start")));
			thread.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
			thread.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
			threadList.add(thread);
		}
		cursor.close();
		db.close();
		return threadList;
	}

	/**
	 * 根据文件名，删除相关线程
	 * @param fileName 删除的文件对应的名字
	 */
	public void deleteThreadByName(String fileName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes all segment rows of that file at once.
		db.delete("download_info", "file_name = ?", new String[] { fileName });
		db.close();
	}
	
}

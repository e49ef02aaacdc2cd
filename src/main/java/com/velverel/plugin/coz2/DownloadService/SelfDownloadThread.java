/*
 * run groups the saved rows by file name and reuses a file's rows when its md5 matches; otherwise
 * it splits the file into new ranges. It totals sizes and saved bytes for progress. Each file is
 * then preallocated, its segments are fetched one after another with HTTP Range requests, and the
 * file is md5-checked. The first failure reports an error and ends the thread, leaving the
 * remaining files untouched.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the files in segments. Each segment is a SelfDownloadModel row in SelfDownloadDAO, so a
 * download stopped midway resumes from the rows and fetches only the missing bytes. The rows stay
 * until every file has passed its md5 check. Progress and errors go to the service through
 * startService.
 */
public class SelfDownloadThread extends Thread {
	/**
	 * Number of byte ranges a new file is split into.
	 */
	private static final int SEGMENTS = 3;
	private static final int BUFFER = 16 * 1024;

	private final Service mService;
	private final List<DownloaderFile> mFiles;
	private final SelfDownloadDAO mDao;
	/**
	 * Both counts are in bytes: mTotal sums every file's size, and mFinished starts at the bytes
	 * already saved in resumed rows.
	 */
	private int mTotal = 0, mFinished = 0;

	public SelfDownloadThread(Service service, List<DownloaderFile> files) {
		mService = service;
		mFiles = files;
		mDao = new SelfDownloadDAO(service);
	}

	@Override
	public void run() {
		Map<String, List<SelfDownloadModel>> saved = new HashMap<String, List<SelfDownloadModel>>();
		for (SelfDownloadModel row : mDao.selectAllThreads()) {
			if (!saved.containsKey(row.getFileName())) {
				saved.put(row.getFileName(), new ArrayList<SelfDownloadModel>());
			}
			saved.get(row.getFileName()).add(row);
		}

		List<List<SelfDownloadModel>> work = new ArrayList<List<SelfDownloadModel>>();
		for (DownloaderFile file : mFiles) {
			mTotal += file.getSize();
			List<SelfDownloadModel> rows = saved.get(file.getFileName());
			// Saved lists always have at least one row here. A different stored md5 means the file
			// changed, so its old progress is dropped and it starts over.
			if (rows != null && !rows.get(0).getMd5().equals(file.getMd5())) {
				mDao.deleteThreadByName(file.getFileName());
				rows = null;
			}
			if (rows == null) {
				rows = new ArrayList<SelfDownloadModel>();
				for (int i = 0; i < SEGMENTS; ++i) {
					// The long math keeps size*i from overflowing int. For size 10 this gives
					// 0..2, 3..5 and 6..9; for size 1, only the last range 0..0 survives the
					// end>=start check.
					int start = (int)((long)file.getSize() * i / SEGMENTS);
					int end = (int)((long)file.getSize() * (i + 1) / SEGMENTS) - 1;
					if (end >= start) {
						rows.add(new SelfDownloadModel(file.getFileName(), file.getMd5(), start, end, 0));
					}
				}
				mDao.insertDownloadThreads(rows);
			}
			for (SelfDownloadModel row : rows) {
				// Links each row to its file so the download loop can find it.
				row.setDownloaderFile(file);
				mFinished += row.getFinished();
			}
			work.add(rows);
		}
		reportProgress();

		for (List<SelfDownloadModel> rows : work) {
			// A zero-size file has no rows, so it is skipped: nothing is written or checked for
			// it.
			DownloaderFile file = rows.isEmpty() ? null : rows.get(0).getDownloaderFile();
			if (file == null) {
				continue;
			}
			try {
				File target = new File(file.getFileName());
				if (target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				RandomAccessFile out = new RandomAccessFile(target, "rw");
				try {
					// Sizing the file first lets each segment be written at its own offset.
					out.setLength(file.getSize());
					for (SelfDownloadModel row : rows) {
						downloadSegment(file, row, out);
					}
				} finally {
					out.close();
				}
				// On mismatch, the rows and the file are deleted so the next run refetches the
				// file in full.
				if (!file.getMd5().equalsIgnoreCase(md5(target))) {
					mDao.deleteThreadByName(file.getFileName());
					target.delete();
					reportError("md5 error: " + file.getFileName());
					return;
				}
			} catch (IOException e) {
				reportError("download error: " + file.getFileName() + " " + e.getMessage());
				return;
			}
		}
		// Reached only after every file passed its md5 check.
		for (DownloaderFile file : mFiles) {
			mDao.deleteThreadByName(file.getFileName());
		}
	}

	private void downloadSegment(DownloaderFile file, SelfDownloadModel row, RandomAccessFile out) throws IOException {
		// Resume point within the range; a row whose finished count covers the range is skipped.
		int from = row.getStart() + row.getFinished();
		if (from > row.getEnd()) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(file.getUrl()).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("Range", "bytes=" + from + "-" + row.getEnd());
		try {
			// Anything other than 206 is refused, since a full-body answer would be written at the
			// wrong offset.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[BUFFER];
			out.seek(from);
			int read;
			// Reads are capped at the bytes left in the range; for example, at from 98 with end
			// 99, at most 2 bytes are read.
			while (from <= row.getEnd() && (read = in.read(buffer, 0, Math.min(BUFFER, row.getEnd() - from + 1))) > 0) {
				out.write(buffer, 0, read);
				from += read;
				row.setFinished(row.getFinished() + read);
				mFinished += read;
				// Progress is saved after every buffer, keyed by file name and start, so an
				// interrupted run loses at most one unsaved buffer.
				mDao.updateDownloadThread(row.getFinished(), row.getFileName(), row.getStart());
				reportProgress();
			}
			// The stream ended before the range was complete; bytes saved so far stay recorded.
			if (from <= row.getEnd()) {
				throw new IOException("connection closed");
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[BUFFER];
				int read;
				while ((read = in.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Lower-case hex, compared case-insensitively against the expected md5.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// Wrapped so that run reports it like any other download error.
			throw new IOException(e);
		}
	}

	private void reportProgress() {
		Intent intent = new Intent(mService, SelfDownloadService.class);
		intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
		intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, mTotal);
		intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, mFinished);
		mService.startService(intent);
	}

	private void reportError(String reason) {
		Intent intent = new Intent(mService, SelfDownloadService.class);
		intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
		intent.putExtra(SelfDownloadService.EXTRA_ERROR_REASON, reason);
		mService.startService(intent);
	}
}

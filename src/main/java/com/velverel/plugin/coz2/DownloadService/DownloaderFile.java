package com.velverel.plugin.coz2.DownloadService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file to fetch: where from, the path it is saved under, its md5 and its size in bytes.
 */
public class DownloaderFile {
	private String url, fileName, md5;
	/**
	 * An int, so sizes and byte offsets stop at Integer.MAX_VALUE.
	 */
	private int size;

	public DownloaderFile(String url, String fileName, String md5, int size) {
		this.url = url;
		this.fileName = fileName;
		this.md5 = md5;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMd5() {
		return md5;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Reads the list given in EXTRA_DOWNLOAD_FILES, a JSON array of objects with url, name, md5 and
	 * size; null for a list it cannot read.
	 */
	public static List<DownloaderFile> decodeFiles(String json) {
		// Unreadable and absent input both give null.
		if(json == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			List<DownloaderFile> files = new ArrayList<DownloaderFile>();
			for(int i = 0; i < array.length(); ++i) {
				JSONObject file = array.getJSONObject(i);
				// A missing key or wrong type in any entry drops the whole list as null; no
				// partial list is returned.
				files.add(new DownloaderFile(file.getString("url"), file.getString("name"),
						file.getString("md5"), file.getInt("size")));
			}
			return files;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

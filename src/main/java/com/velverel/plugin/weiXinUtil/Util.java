package com.velverel.plugin.weiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {
	/**
	 * The image at that path, or null.
	 */
	public static Bitmap getSDCardImg(String path) {
		// A missing path or a directory gives null without decoding.
		if(path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if(needRecycle) {
			// Compress must come first; a recycled bitmap cannot be drawn from.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * The body of the answer; on failure a text that is not JSON, never null.
	 */
	public static String executeHttpGet(String url) {
		try {
			return new DefaultHttpClient().execute(new HttpGet(url), new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			// Returns a message instead of throwing; callers tell it apart by failing to parse it.
			return "http error: " + e;
		}
	}
}

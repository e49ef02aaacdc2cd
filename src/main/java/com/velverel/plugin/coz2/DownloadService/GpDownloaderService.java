/*
 * Supplies the expansion-file downloader service with its public key, salt and alarm receiver
 * class; the library's DownloaderService calls these getters.
 */
package com.velverel.plugin.coz2.DownloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GpDownloaderService extends DownloaderService{
	
	private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	* 加解密使用的“盐”
	*/
	private static final byte[] SALT = new byte[] {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
		12, 13, 14, 15, 16, 17, 18, 19, 20
	};
	
	/**
	 * The field is static, so one call made before the service reads it changes the key that
	 * getPublicKey returns for every instance.
	 */
	public static void setBase64PublicKey(String base64PublicKey){
		BASE64_PUBLIC_KEY = base64PublicKey;
	}
	
	
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT() {
		return SALT;
	}
	
	@Override
	public String getAlarmReceiverClassName() {
		return GpAlarmReceiver.class.getName();
	}
}

/*
 * Plain holder for one download segment as stored in download_info, plus a link to the
 * DownloaderFile it belongs to; SelfDownloadDAO fills it from rows and writes its fields back.
 */
package com.velverel.plugin.coz2.DownloadService;

public class SelfDownloadModel {
	/**
	 * Row _id, set only by SelfDownloadDAO.selectAllThreads; it stays 0 for objects built with the
	 * five-argument constructor.
	 */
	private int db_id;
	private int start, end, finished;
	private String fileName, md5;
	/**
	 * Not saved by SelfDownloadDAO, so models read from the database have it null until
	 * setDownloaderFile is called.
	 */
	private DownloaderFile downloaderFile;
	
	public SelfDownloadModel() {		
	}
	
	public SelfDownloadModel(String fileName, String md5, int start, int end, int finished) {
		this.fileName = fileName;
		this.md5 = md5;
		this.start = start;
		this.end = end;
		this.finished = finished;
	}

	public int getDbId() {
		return db_id;
	}

	public void setDbId(int db_id) {
		this.db_id = db_id;
	}
	
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public void setDownloaderFile(DownloaderFile file){
		downloaderFile = file;
	}
	
	public DownloaderFile getDownloaderFile(){
		return downloaderFile;
	}
}

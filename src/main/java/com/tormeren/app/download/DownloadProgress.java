/*
 * Carries a download's total size and bytes already done, with its key, back to the caller of
 * prepare.
 */
package com.tormeren.app.download;

/** What prepare returns: the file's size and the bytes already done for a key. */
public class DownloadProgress {
	private int fileSize;
	private int completeSize;
	private String key;

	public DownloadProgress(int fileSize, int completeSize, String key) {
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.key = key;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}
}

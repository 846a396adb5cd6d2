/*
 * Manages one resumable HTTP download identified by a key. prepare either rebuilds the block list
 * saved by DownloadChecker, summing the block sizes and completed bytes, or, on first use, creates
 * a file of the server's content length and saves a single block that covers it. start2 then
 * starts one DownloadThread per block. The threads poll the shared volatile state field, which
 * pause sets to 3, and report through the handler. prepare must run first, because start2 does
 * nothing while blocks is null.
 */
package com.tormeren.app.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.app.config.App;
import com.tormeren.app.manager.AppConfig;
import com.tormeren.app.manager.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadManager {
	public String filePath = "";
	private String url;
	/**
	 * 1 after construction or reset, 2 once start2 has launched threads, 3 after pause or a thread
	 * failure; volatile because the download threads poll it.
	 */
	volatile int state = 1;
	private String key;
	private List<DownloadBlock> blocks;
	private int fileSize;
	Handler handler;
	DownloadChecker dao;

	public DownloadManager(String key, Context context, Handler handler) {
		this.key = key;
		this.handler = handler;
		dao = new DownloadChecker(context);
	}

	// true when no saved blocks exist for this key
	private boolean isFirst(String id) {
		return dao.isFirst(id);
	}

	/**
	 * Connects only to read the content length, then replaces any file at filePath with one of
	 * that length so threads can write at any offset. An unknown length (-1) makes setLength
	 * throw, and every exception returns false.
	 */
	private boolean preallocateFile() {

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			this.fileSize = conn.getContentLength();
			File file = new File(this.filePath);
			if (!file.exists()) {
				file.createNewFile();
			} else {
				file.delete();
				file.createNewFile();
			}
			try (RandomAccessFile accessFile = new RandomAccessFile(file, "rw")) {
				accessFile.setLength(this.fileSize);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 准备下载
	 * 
	 * @param url
	 *            下载地址
	 * */
	public DownloadProgress prepare(String url) {
		// An empty url keeps the previous url and filePath.
		if (!url.equals("")) {
			this.url = url;
			this.filePath = AppConfig.downloadPath
					+ FileUtils.getFileName(url);
		}
		
		// Saved blocks win over the url argument: the first block's url and path replace whatever
		// was set above.
		if (!isFirst(key)) {
			blocks = dao.getBlocks(key);
			int completeSize = 0;
			boolean first = true;
			int fileSize = 0;
			Iterator<DownloadBlock> it = blocks.iterator();
			while (it.hasNext()) {
				DownloadBlock downloadBlock = it.next();
				completeSize += downloadBlock.getCompleteSize();
				// Ranges are inclusive, so a block from 0 to 999 adds 1000 bytes.
				fileSize += downloadBlock.getEndPos() - downloadBlock.getStartPos() + 1;
				if (first) {
					this.url = downloadBlock.getUrl();
					this.filePath = AppConfig.downloadPath
							+ FileUtils.getFileName(this.url);
					first = false;
				}
			}
			// This uses the local fileSize summed from the blocks, not the field.
			return new DownloadProgress(fileSize, completeSize, key);
		} else {
			if (!preallocateFile())
				return null;
			// The whole file becomes block 0, covering 0 to fileSize-1 with nothing completed; a
			// 5000-byte file ends at 4999.
			int range = this.fileSize / 1;
			blocks = new ArrayList<DownloadBlock>();
			DownloadBlock downloadBlock = new DownloadBlock(0, range * 0,
					this.fileSize - 1, 0, url, key);
			this.blocks.add(downloadBlock);
			dao.saveBlocks(blocks);
			return new DownloadProgress(fileSize, 0, key);
		}

	}

	public boolean isDownloading() {
		return state == 2;
	}

	/**
	 * 开始下载
	 */
	public void start2() {

		// Skips the call if already at state 2, so repeated calls do not start duplicate threads.
		if ((this.blocks != null) && (this.state != 2)) {
			this.state = 2;
			Iterator<DownloadBlock> it = this.blocks.iterator();
			while (it.hasNext()) {
				DownloadBlock downloadBlock = it.next();
				if (App.debug) {
					Log.e("download", downloadBlock.getId());
				}
				new DownloadThread(this, downloadBlock.getBlockIndex(),
						downloadBlock.getStartPos(), downloadBlock.getEndPos(),
						downloadBlock.getCompleteSize(), downloadBlock.getUrl(),
						downloadBlock.getId()).start();
			}
		}
	}

	public void removeRecord(String id) {
		dao.deleteBlocks(id);
	}

	public void deleteFile() {
		File file = new File(this.filePath);
		if (file.exists())
			file.delete();
	}

	/**
	 * Only sets the flag; each thread saves its progress and reports at its next check.
	 */
	public void pause() {
		this.state = 3;
	}

	public void reset() {
		this.state = 1;
	}
}

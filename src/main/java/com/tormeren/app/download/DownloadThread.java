/*
 * Downloads one block's byte range into the owner's file. It resumes at rangeStart + downloaded by
 * sending an HTTP Range header and seeking to the same offset. It copies 4 KB reads into the file
 * and saves progress through the owner's DownloadChecker about once a second, and again when it
 * stops for a pause or a read or write failure. It reads the owner's state, where 3 stops the
 * loop, and sets it to 3 on failures. Outcomes reach the owner's handler with the block id as obj:
 * 200 on a read failure, 1 when the stream ends while state is not 3, and 100 in every other
 * stopping case.
 */
package com.tormeren.app.download;

import android.os.Message;
import android.util.Log;

import com.app.config.App;
import com.tormeren.app.jni.JniInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadThread extends Thread {
	final DownloadManager owner;
	private int rangeEnd;
	private String url;
	/**
	 * Bytes of this block already written, counted from rangeStart.
	 */
	private int downloaded;
	private int blockIndex, rangeStart;
	private String id;

	public DownloadThread(DownloadManager manager, int blockIndex,
			int rangeStart, int rangeEnd, int downloaded, String url, String id) {
		owner = manager;
		this.blockIndex = blockIndex;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.downloaded = downloaded;
		this.url = url;
		this.id = id;
	}

	@Override
	public void run() {
		HttpURLConnection http = null;
		InputStream inStream = null;
		RandomAccessFile randOut = null;
		try {
			URL resourceUrl = new URL(url);
			if (App.debug) {
				Log.e("download url", owner.filePath);
			}
			http = (HttpURLConnection) resourceUrl.openConnection();
			http.setConnectTimeout(30 * 1000);
			http.setRequestMethod("GET");
			// With rangeStart 0, downloaded 4096 and rangeEnd 9999, the header is
			// "bytes=4096-9999".
			http.setRequestProperty(
					"Range",
					"bytes="
							+ (this.rangeStart + this.downloaded) + "-"
							+ this.rangeEnd);
			if (App.debug) {
				Log.e("totalsize", ""
						+ (this.rangeStart + this.downloaded));
			}
			randOut = new RandomAccessFile(owner.filePath, "rw");
			// Matches the Range offset so resumed bytes land right after the saved ones.
			randOut.seek(this.rangeStart + this.downloaded);
			inStream = http.getInputStream();
			byte[] buffer = new byte[1024 * 4];
			int length = 0;
			// Starting at 0 makes the first successful write save progress at once.
			long lastSave = 0;
			while (true) {
				if (owner.state == 3) {
					owner.dao.updateProgress(this.blockIndex, this.downloaded, id);
					Message message = Message.obtain();
					message.what = 100;
					message.obj = id;
					owner.handler.sendMessage(message);
					if (App.debug) {
						Log.e("PAUSE", "1");
					}
					return;
				}
				try {
					length = inStream.read(buffer);
				} catch (IOException e) {
					owner.state = 3;
					owner.dao.updateProgress(this.blockIndex, downloaded, id);
					Message message = Message.obtain();
					message.what = 200;
					message.obj = id;
					owner.handler.sendMessage(message);
					e.printStackTrace();
					if (App.debug) {
						Log.e("PAUSE", "2");
					}
					return;
				}
				// read returns -1 at end of stream; breaking out leads to the final completion
				// check below.
				if (length <= 0) {
					if (App.debug) {
						Log.e("PAUSE", "3");
					}
					break;
				}
				try {
					randOut.write(buffer, 0, length);
				} catch (IOException e) {
					owner.state = 3;
					owner.dao.updateProgress(this.blockIndex, downloaded, id);
					Message message = Message.obtain();
					message.what = 100;
					message.obj = id;
					owner.handler.sendMessage(message);
					e.printStackTrace();
					JniInterface.showIOException();
					return;
				}
				this.downloaded += length;
				long now = System.currentTimeMillis();
				// Limits database writes to about one per second of copying.
				if (now - lastSave >= 1000) {
					owner.dao.updateProgress(this.blockIndex, this.downloaded, id);
					lastSave = now;
				}
				// A second check after each write lets a pause take effect without waiting for the
				// next read.
				if (owner.state == 3) {
					if (App.debug) {
						Log.e("PAUSE", "5");
					}
					owner.dao.updateProgress(this.blockIndex, this.downloaded, id);
					if (App.debug) {
						Log.e("compeleteSize", downloaded + "");
						Log.e(id, "PAUSE");
					}
					Message message = Message.obtain();
					message.what = 100;
					message.obj = id;
					owner.handler.sendMessage(message);
					return;
				}
			}
		} catch (SocketTimeoutException e) {
			owner.state = 3;
			Message message = Message.obtain();
			message.what = 100;
			message.obj = id;
			owner.handler.sendMessage(message);
			e.printStackTrace();
			if (App.debug) {
				Log.e("PAUSE", "6");
			}
		} catch (IOException e) {
			owner.state = 3;
			Message message = Message.obtain();
			message.what = 100;
			message.obj = id;
			owner.handler.sendMessage(message);
			e.printStackTrace();
			if (App.debug) {
				Log.e("PAUSE", "7");
			}
		} catch (Exception e) {
			owner.state = 3;
			Message message = Message.obtain();
			message.what = 100;
			message.obj = id;
			owner.handler.sendMessage(message);
			e.printStackTrace();
			if (App.debug) {
				Log.e("PAUSE", "8");
			}
		} finally {
			// Each close is guarded separately, so a null stream from an early failure cannot stop
			// the others from closing.
			try {
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				randOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				http.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only after the loop breaks or an outer catch runs, because the returns inside
		// the loop leave the method right after the finally block.
		if (owner.state == 3) {
			if (App.debug) {
				Log.e("PAUSE", "9");
			}
		} else {
			Message message = Message.obtain();
			message.what = 1;
			message.obj = id;
			owner.handler.sendMessage(message);
		}
	}
}

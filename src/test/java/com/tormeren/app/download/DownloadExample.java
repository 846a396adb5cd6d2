/*
 * Runs one real download under Robolectric, the way an app would drive it. prepare sizes the file,
 * start2 fetches it in the background, and the loop keeps idling the main looper so the handler
 * can receive the finishing message. It waits up to about 60 seconds (600 × 100 ms), then prints
 * the message code, key and saved file length.
 */
package com.tormeren.app.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads the file at -Durl=... as an app would: mvn -q test -Dtest=DownloadExample -Durl=... */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void download() throws Exception {
		Message[] received = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper(), message -> {
			// Message.obtain copies the message, since the looper recycles the original after
			// dispatch.
			received[0] = Message.obtain(message);
			return true;
		});
		DownloadManager manager = new DownloadManager("example", RuntimeEnvironment.getApplication(), handler);
		DownloadProgress progress = manager.prepare(System.getProperty("url"));
		System.out.println("size " + progress.getFileSize() + ", done " + progress.getCompleteSize());
		manager.start2();
		for (int i = 0; i < 600 && received[0] == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("message " + received[0].what + ", key " + received[0].obj);
		System.out.println(manager.filePath + ": " + new File(manager.filePath).length() + " bytes");
	}
}

/*
 * Tests DownloadManager and DownloadChecker against a local HTTP server that serves a fixed
 * 300,000-byte random array. serve records every Range header, so tests can check which requests
 * the manager sent, and the hold and cut flags make a request stall after PART bytes or break
 * partway. The manager's results reach a main-looper Handler, and awaitMessage idles the
 * Robolectric looper until one arrives. Each test uses its own key, so saved blocks never mix
 * between tests.
 */
package com.tormeren.app.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormeren.app.manager.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * PART, a third of SIZE, is how much a held request sends before stalling.
	 */
	private static final int SIZE = 300_000, PART = 100_000;
	private static final byte[] DATA = new byte[SIZE];
	static {
		// The fixed seed gives the same bytes on every run, so a failure repeats.
		new Random(7).nextBytes(DATA);
	}

	/**
	 * Synchronized because serve adds to it from server pool threads while the tests read it.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	private final List<Message> messages = new ArrayList<>();
	/**
	 * Volatile because serve reads and clears it on a server thread; only the first ranged request
	 * after it is set gets held.
	 */
	private volatile CountDownLatch hold;
	private volatile boolean cut;
	private HttpServer server;
	private String url;
	private Context context;
	private Handler handler;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back to build the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A pool lets a held request block its thread without stopping later requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/data.bin";
		context = RuntimeEnvironment.getApplication();
		handler = new Handler(getMainLooper(), message -> messages.add(Message.obtain(message)));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// Serves DATA from the Range start; a held request stops after PART bytes until released,
	// a cut one breaks off a chunked response.
	private void serve(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		// Takes the digits between "bytes=" (6 characters) and '-'; for example
		// "bytes=100000-299999" gives 100000.
		int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
		OutputStream out = exchange.getResponseBody();
		if (cut) {
			// Length 0 means chunked, so the client can't see the body is short until the stream
			// breaks; it receives 2000 bytes in two writes 300 ms apart.
			exchange.sendResponseHeaders(206, 0);
			out.write(DATA, start, 1000);
			out.flush();
			sleep(300);
			out.write(DATA, start + 1000, 1000);
			out.flush();
			throw new IOException("cut short");
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - start);
		// Read once into a local, so clearing the field below does not release this request.
		CountDownLatch latch = hold;
		// Requests without a Range, such as prepare's size request, are never held.
		if (range != null && latch != null) {
			hold = null;
			out.write(DATA, start, PART);
			out.flush();
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// After release, the rest is sent from start + PART.
			start += PART;
		}
		out.write(DATA, start, SIZE - start);
		out.close();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private Message awaitMessage() {
		// Waits up to 500 × 20 ms, about 10 s; idle runs the queued handler callbacks on this
		// thread.
		for (int i = 0; i < 500 && messages.isEmpty(); i++) {
			sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertFalse("no message came", messages.isEmpty());
		return messages.remove(0);
	}

	private byte[] saved(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void prepareOnNewKeyAsksServerAndCreatesFile() {
		DownloadManager manager = new DownloadManager("new", context, handler);
		DownloadProgress progress = manager.prepare(url);
		assertEquals(SIZE, progress.getFileSize());
		assertEquals(0, progress.getCompleteSize());
		assertEquals(AppConfig.downloadPath + "data.bin", manager.filePath);
		assertEquals(SIZE, new File(manager.filePath).length());
		// With the server gone, prepare of a fresh key returns null and stores no blocks.
		server.stop(0);
		assertNull(new DownloadManager("down", context, handler).prepare(url));
		assertTrue(new DownloadChecker(context).isFirst("down"));
	}

	@Test
	public void prepareOnSavedKeyReadsRecordsWithoutServer() {
		DownloadManager first = new DownloadManager("saved", context, handler);
		first.prepare(url);
		new DownloadChecker(context).updateProgress(0, 1234, "saved");
		DownloadManager second = new DownloadManager("saved", context, handler);
		// A saved key is answered from the stored blocks, so the empty url is never fetched and
		// ranges keeps its single entry.
		DownloadProgress progress = second.prepare("");
		assertEquals(SIZE, progress.getFileSize());
		assertEquals(1234, progress.getCompleteSize());
		assertEquals(first.filePath, second.filePath);
		assertEquals(1, ranges.size());
	}

	@Test
	public void startDownloadsServedBytesOnce() throws IOException {
		DownloadManager manager = new DownloadManager("whole", context, handler);
		manager.prepare(url);
		manager.start2();
		// A second start2 while running must not start another request; ranges shows just the size
		// request and one full range.
		manager.start2();
		Message message = awaitMessage();
		assertEquals(1, message.what);
		assertEquals("whole", message.obj);
		assertArrayEquals(DATA, saved(manager.filePath));
		assertEquals(Arrays.asList(null, "bytes=0-" + (SIZE - 1)), ranges);
	}

	@Test
	public void pauseSavesProgressAndResumeContinuesFromIt() throws IOException {
		hold = new CountDownLatch(1);
		CountDownLatch released = hold;
		DownloadManager manager = new DownloadManager("pause", context, handler);
		manager.prepare(url);
		manager.start2();
		// Polls until the last 8 bytes of the first PART are on disk, showing the held part has
		// been written.
		for (int i = 0; i < 500 && !Arrays.equals(saved(manager.filePath), PART - 8, PART, DATA, PART - 8, PART); i++) {
			sleep(20);
		}
		// Pausing before the release means the manager meets the pause while the rest is still
		// arriving, and it ends with message 100.
		manager.pause();
		released.countDown();
		assertEquals(100, awaitMessage().what);
		int done = new DownloadChecker(context).getBlocks("pause").get(0).getCompleteSize();
		// At least PART bytes were saved, and fewer than SIZE shows the download stopped early.
		assertTrue(done >= PART && done < SIZE);

		manager.prepare(url);
		manager.start2();
		assertEquals(1, awaitMessage().what);
		// The resume request starts at the saved count; with done = 100000 it asks for
		// bytes=100000-299999.
		assertEquals("bytes=" + done + "-" + (SIZE - 1), ranges.get(ranges.size() - 1));
		assertArrayEquals(DATA, saved(manager.filePath));
	}

	@Test
	public void failingReadStopsWithProgressSaved() {
		DownloadManager manager = new DownloadManager("read", context, handler);
		manager.prepare(url);
		// Set after prepare, so the size request is answered normally.
		cut = true;
		manager.start2();
		assertEquals(200, awaitMessage().what);
		assertFalse(manager.isDownloading());
		// Both 1000-byte chunks were counted before the break.
		assertEquals(2000, new DownloadChecker(context).getBlocks("read").get(0).getCompleteSize());
	}

	@Test
	public void failingWriteStopsAndShowsError() {
		DownloadManager manager = new DownloadManager("write", context, handler);
		manager.prepare(url);
		// Every write to /dev/full fails, so the write step fails even though the response is
		// good.
		manager.filePath = "/dev/full";
		manager.start2();
		assertEquals(100, awaitMessage().what);
		assertFalse(manager.isDownloading());
		// The stub logs under this tag, so a log entry shows that showIOException ran.
		assertFalse(ShadowLog.getLogsForTag("JniInterface").isEmpty());
	}

	@Test
	public void removeRecordAndDeleteFileForgetTheDownload() {
		DownloadManager manager = new DownloadManager("gone", context, handler);
		manager.prepare(url);
		manager.removeRecord("gone");
		manager.deleteFile();
		assertTrue(new DownloadChecker(context).isFirst("gone"));
		assertFalse(new File(manager.filePath).exists());
		manager.prepare(url);
		// A second server request shows the forgotten key was prepared afresh.
		assertEquals(2, ranges.size());
	}

	@Test
	public void checkerKeepsEachIdsBlocksApart() {
		DownloadChecker checker = new DownloadChecker(context);
		// Blocks are saved out of index order, and a second id reuses index 1, which the composite
		// key allows.
		checker.saveBlocks(Arrays.asList(new DownloadBlock(1, 50, 99, 0, url, "a"),
				new DownloadBlock(0, 0, 49, 0, url, "a"), new DownloadBlock(1, 50, 99, 0, url, "b")));
		checker.updateProgress(1, 20, "a");
		List<DownloadBlock> blocks = checker.getBlocks("a");
		assertEquals(0, blocks.get(0).getBlockIndex());
		// Only block 1 of "a" changed; the block of "b" with the same index stays at 0.
		assertEquals(20, blocks.get(1).getCompleteSize());
		assertEquals(0, checker.getBlocks("b").get(0).getCompleteSize());
		checker.deleteBlocks("a");
		assertTrue(checker.isFirst("a"));
		assertFalse(checker.isFirst("b"));
	}
}

/*
 * Tests the download service that fetches listed files in byte-range segments, checks each file's
 * MD5, keeps per-segment progress in a database, and reports progress and errors by broadcast. A
 * local server serves 100000 seeded random bytes for any Range request and can cut one answer
 * short to stop a transfer midway. download starts the service with a file list, joins its
 * download threads, replays the reports they send back as service starts, and returns every
 * broadcast. The last test starts the expansion-file downloader from an alarm receiver and checks
 * that it stops itself at a refused licence check.
 */
package com.velverel.plugin.coz2.DownloadService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fennetor.pkcheshy.LocalServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalServer server;
	/**
	 * Filled from Random(7) in the constructor, so every run serves the same bytes.
	 */
	private final byte[] data = new byte[100000];
	/** The ranges asked for, and which answer (counted from 1) stops after 20000 bytes (0: none). */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private volatile int cutAnswer = 0;
	private ServiceController<SelfDownloadService> service;

	public DownloadServiceTest() throws Exception {
		new Random(7).nextBytes(data);
		server = new LocalServer().on("/pack.bin", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Expects "bytes=from-to" with both ends given; an open-ended range would fail to
			// parse.
			String[] bounds = range.substring("bytes=".length()).split("-");
			int from = Integer.parseInt(bounds[0]);
			int to = Integer.parseInt(bounds[1]);
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			// The announced length is the full range even when the body is cut, so the client sees
			// a short read.
			exchange.sendResponseHeaders(206, to - from + 1);
			OutputStream out = exchange.getResponseBody();
			// ranges.size() is this answer's number counted from 1, since its range was just
			// added.
			int length = ranges.size() == cutAnswer ? 20000 : to - from + 1;
			out.write(data, from, length);
			out.flush();
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		server.close();
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			// %02x on a signed byte gives two lowercase hex digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private File target(String name) {
		return new File(app.getFilesDir(), "res/" + name);
	}

	private String files(String url, String md5, String... names) throws Exception {
		JSONArray files = new JSONArray();
		for (String name : names) {
			// Every entry has the same URL, md5 and size, and only the target path differs.
			files.put(new JSONObject().put("url", url).put("name", target(name).getPath())
					.put("md5", md5).put("size", data.length));
		}
		return files.toString();
	}

	/**
	 * Starts the service as Android does (the first time; later lists go to the same service),
	 * waits for its thread to end, and hands its reports back to it; gives the broadcasts it sent.
	 */
	private List<Intent> download(String files) throws Exception {
		Intent start = new Intent(app, SelfDownloadService.class).setAction(SelfDownloadService.ACTION_DOWNLOAD_UPDATE)
				.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FILES, files);
		if (service == null) {
			// Created once per test, so later lists reach the running service, as they would on
			// Android.
			service = Robolectric.buildService(SelfDownloadService.class, start).create();
		}
		// The download list uses startId 1, and each report replayed below uses startId 2.
		service.withIntent(start).startCommand(0, 1);
		// Joins every live SelfDownloadThread so all downloads have ended before their reports are
		// read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SelfDownloadThread) {
				thread.join();
			}
		}
		// The threads report by starting the service. Those intents queue on the application and
		// are handed back one by one until none remain.
		for (Intent report = shadowOf(app).getNextStartedService(); report != null; report = shadowOf(app).getNextStartedService()) {
			service.withIntent(report).startCommand(0, 2);
		}
		return shadowOf(app).getBroadcastIntents();
	}

	private static Intent lastBroadcast(List<Intent> broadcasts) {
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void downloadsInSegmentsReportingProgressToTheTotal() throws Exception {
		List<Intent> broadcasts = download(files(server.url("/pack.bin"), md5(data), "pack.bin"));
		assertArrayEquals(data, Files.readAllBytes(target("pack.bin").toPath()));
		// 100000 / 3 gives 33333-byte segments, 0-33332 and 33333-66665, and the last takes the
		// rest, 66666-99999, which is 33334 bytes.
		assertEquals("[bytes=0-33332, bytes=33333-66665, bytes=66666-99999]", ranges.toString());
		Intent done = lastBroadcast(broadcasts);
		assertEquals(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS, done.getAction());
		// total is the sum of the listed sizes. finish starts at 0 in the first broadcast and ends
		// equal to total.
		assertEquals(data.length, done.getIntExtra("total", 0));
		assertEquals(data.length, done.getIntExtra("finish", 0));
		assertEquals(0, broadcasts.get(0).getIntExtra("finish", -1));

		download(files(server.url("/pack.bin"), md5(data), "next.bin")); // while the service still runs
		assertArrayEquals(data, Files.readAllBytes(target("next.bin").toPath()));
		service.destroy();
		// Destroying the service leaves a progress broadcast last, not an error.
		assertEquals(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS, lastBroadcast(shadowOf(app).getBroadcastIntents()).getAction());
	}

	@Test
	public void aStoppedDownloadResumesWithOnlyTheMissingBytes() throws Exception {
		String list = files(server.url("/pack.bin"), md5(data), "a.bin", "b.bin");
		cutAnswer = 4; // the first segment of b.bin, after a.bin has passed its md5 check
		Intent stopped = lastBroadcast(download(list));
		assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, stopped.getAction());
		// Answers 1 to 3 are a.bin's segments, so answer 4 cuts b.bin's first segment, and its row
		// keeps the 20000 finished bytes.
		assertEquals(1, new SelfDownloadDAO(app).selectAllThreads().stream().filter(row -> row.getFinished() == 20000).count());

		cutAnswer = 0;
		ranges.clear();
		shadowOf(app).clearBroadcastIntents();
		List<Intent> broadcasts = download(list);
		// The resumed run asks for b.bin's first segment from byte 20000 and the rest whole, and
		// a.bin is not fetched again.
		assertEquals("[bytes=20000-33332, bytes=33333-66665, bytes=66666-99999]", ranges.toString());
		// The first broadcast already counts a.bin's 100000 bytes plus the 20000 saved.
		assertEquals(data.length + 20000, broadcasts.get(0).getIntExtra("finish", -1));
		assertEquals(2 * data.length, lastBroadcast(broadcasts).getIntExtra("finish", -1));
		assertArrayEquals(data, Files.readAllBytes(target("b.bin").toPath()));
		// The rows are removed once every file is done.
		assertTrue(new SelfDownloadDAO(app).selectAllThreads().isEmpty());
	}

	@Test
	public void aWrongMd5OrAnUnreachableUrlIsReportedAsAnError() throws Exception {
		// The MD5 of a single byte does not match the data, so the error reason starts with "md5
		// error" and no rows are left.
		Intent error = lastBroadcast(download(files(server.url("/pack.bin"), md5(new byte[] {1}), "pack.bin")));
		assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, error.getAction());
		assertTrue(error.getStringExtra("reason"), error.getStringExtra("reason").startsWith("md5 error"));
		assertTrue(new SelfDownloadDAO(app).selectAllThreads().isEmpty());

		// Port 1 on loopback refuses the connection, giving a "download error" reason.
		error = lastBroadcast(download(files("http://127.0.0.1:1/pack.bin", md5(data), "pack.bin")));
		assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, error.getAction());
		assertTrue(error.getStringExtra("reason"), error.getStringExtra("reason").startsWith("download error"));
	}

	@Test
	public void expansionDownloadStopsAtTheRefusedLicenceCheck() {
		// The receiver starts the downloader service with an explicit component, checked below.
		new GpAlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GpDownloaderService.class.getName(), started.getComponent().getClassName());
		ServiceController<GpDownloaderService> service = Robolectric.buildService(GpDownloaderService.class, started).create();
		service.startCommand(0, 1);
		// The service stops itself and logs the refusal under the LVLDL tag.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(ShadowLog.getLogsForTag("LVLDL").get(0).msg.contains("licence check refused"));
	}
}

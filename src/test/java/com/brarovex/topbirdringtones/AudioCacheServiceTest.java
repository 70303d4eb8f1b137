/*
 * Exercises AudioCacheService on the JVM against a loopback HttpServer. The server serves a good
 * audio file, an HTML page, and a slow body that the release latch holds open. Commands go to the
 * bound service, which starts worker services. runStartedServices builds and runs those workers in
 * turn, draining each worker's looper and then the main looper, so their broadcasts reach the
 * receiver registered in setUp. The broadcasts are recorded in order, and last picks the newest of
 * a kind. The tests cover download, cache hits, delete, errors, cancel, and saving and reloading
 * the cache index.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.brarovex.topbirdringtones.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService with its downloader, saver and loader, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.brarovex.topbirdringtones.";
    /**
     * Body served once for bird.wav and twice for slow.wav; the stored file is compared with it
     * byte for byte.
     */
    private static final byte[] SONG = "RIFF bird song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the slow handler between its two writes; tearDown always counts it down, so no server
     * thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private String acceptHeader;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks now run inline in the call that starts them, so their work is done when that
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bird.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // bird.wav sends its exact length; page.wav and slow.wav pass 0, which HttpServer
            // takes as a chunked body of any length.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.wav", exchange -> {
            // The HTML content type comes with a 200, so the error the test expects does not rest
            // on the status code.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            try {
                // Blocks after the first chunk until released, which catches the download
                // mid-transfer.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body.write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // With the DEFAULT category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Releases the slow handler first, then stops the server without waiting.
        release.countDown();
        server.stop(0);
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a ServiceBinder whose serviceRef gives the service instance, used
        // directly instead of through a connection.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.create().get().onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    private static void command(AudioCacheService service, String action, String uri) {
        // Calls onStartCommand with start id 1, then idles the main looper so the posted work and
        // broadcasts run.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far, as Android would, until none is left. */
    private void runStartedServices() throws Exception {
        // Each call pops one intent, so services started while another runs are picked up on later
        // rounds.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            finish(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
    }

    /** Lets an IntentService's worker finish its queue, then delivers the broadcasts. */
    private static void finish(Service service) {
        // mServiceLooper is IntentService's worker looper; idling it runs the queued intents
        // before the main looper delivers their broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String name) {
        // Searching from the end makes the newest broadcast of that action win; null when there is
        // none.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileThenAnswersFromTheCacheAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class);
        AudioCacheService service = bind(controller);
        String uri = base + "/bird.wav";
        command(service, "DOWNLOAD", uri);
        runStartedServices();

        Intent downloaded = last("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        File file = new File(service.getFilePath(uri));
        // The file sits directly in the cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // A second download of a cached uri answers ALREADY_IN_CACHE with the file path and starts
        // no worker.
        command(service, "DOWNLOAD", uri);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        command(service, "DELETE", uri);
        assertNotNull(last("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
        // Delete removes the file, clears the cached flag and returns the state to READY.
        assertEquals(CacheState.READY, service.getState(uri));

        // A delete that ends after the service is gone still reports it.
        command(service, "DOWNLOAD", uri);
        runStartedServices();
        broadcasts.clear();
        // The delete begins, the service is destroyed, and only then does the main looper run, yet
        // DELETED is still delivered.
        service.deleteCachedFile(uri);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void missingPageAndHtmlAnswerEndInError() throws Exception {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        // missing.wav has no context, so it gets the server's 404; page.wav answers with HTML.
        for (String uri : new String[] {base + "/missing.wav", base + "/page.wav"}) {
            broadcasts.clear();
            command(service, "DOWNLOAD", uri);
            runStartedServices();
            assertEquals(CacheState.ERROR, service.getState(uri));
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").startsWith(uri));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class));
        String uri = base + "/slow.wav";
        // The FileDownloader started for this download is built by hand, so the test can drive its
        // commands one at a time.
        service.startDownload(uri, false, false);
        ServiceController<? extends Service> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls for up to 5 s, idling the main looper each time, until the state is DOWNLOADING,
        // with the worker blocked in the slow body.
        for (long end = System.currentTimeMillis() + 5000;
                service.getState(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // The cancel started the downloader again; that intent is fed as its second command, with
        // start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The server is released only after the cancel, so the transfer ends after it.
        release.countDown();
        finish(downloader.get());

        assertEquals(CacheState.CANCELLED, service.getState(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void theIndexSavedByOneServiceIsLoadedByTheNext() throws Exception {
        String uri = base + "/bird.wav";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService service = bind(first);
        // Running the started services lets the index load finish before any state is set.
        service.loadCache("Test_cache.dat");
        runStartedServices();
        service.setState(uri, CacheState.PAUSED);
        service.setAvailable(uri, true);
        service.setPath(uri, "/music/bird.wav");
        service.setProgress(uri, 1500);
        // Destroying the service and running the started services writes its index to
        // Test_cache.dat.
        first.destroy();
        runStartedServices();

        service = bind(Robolectric.buildService(AudioCacheService.class));
        // A fresh service loads the same file and sees all four values set above.
        service.requestLoad("Test_cache.dat");
        runStartedServices();
        assertEquals(CacheState.PAUSED, service.getState(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals("/music/bird.wav", service.getFilePath(uri));
        assertEquals(1500, service.getItem(uri).progress);

        // Switching caches saves the loaded one first.
        service.setState(uri, CacheState.STOPPED);
        // Switching to another cache saves the loaded one first, so reloading Test_cache.dat shows
        // STOPPED, set just before the switch.
        service.requestLoad("Other_cache.dat");
        runStartedServices();
        assertFalse(service.contains(uri));
        service.requestLoad("Test_cache.dat");
        runStartedServices();
        assertEquals(CacheState.STOPPED, service.getState(uri));
    }
}

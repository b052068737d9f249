/*
 * Runs LoadMetadataTask against a local HTTP server, whose /7.html handler returns whatever the
 * page field holds. Each callback is recorded into results in call order. load starts the task
 * with a stream URL on the server's port, waits for the background work with get, and then idles
 * the main looper so the posted callbacks run. Only /7.html is served, so the successful parse
 * shows that the task fetches that page from the stream's host.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadMetadataTaskTest {

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String page;
    private String streamUrl;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        // A success adds one StreamMetadata to results; an error adds the url and then the cause
        // code, so a failure leaves at least two entries.
        LoadMetadataTask task = new LoadMetadataTask(new LoadMetadataTask.Callback() {
            @Override
            public void onItemLoaded(StreamMetadata result) {
                results.add(result);
            }

            @Override
            public void onLoadError(String url, int cause) {
                results.add(url);
                results.add(cause);
            }
        });
        task.execute(streamUrl);
        task.get();
        // The callbacks run on the main looper, so they land only after this idle, even though get
        // has already returned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatusPageOfTheStreamsServer() throws Exception {
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>";
        load();
        assertEquals(1, results.size());
        StreamMetadata metadata = (StreamMetadata)results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getStreamTitle());
    }

    @Test
    public void reportsABadPageThenAnEmptyResult() throws Exception {
        page = "<html><body>Not a status page</body></html>";
        load();
        assertEquals(streamUrl, results.get(0));
        assertEquals(LoadMetadataTask.BAD_PAGE, results.get(1));
        // After the error callback, the task still reports a result: the shared empty metadata,
        // the same instance checked with assertSame.
        assertSame(StreamMetadata.empty(), results.get(2));

        results.clear();
        // The fields are all present, but the third one is not a number, so the cause becomes
        // BAD_RESULT instead of BAD_PAGE.
        page = "<html><body>12,1,forty,100,9,128,Song</body></html>";
        load();
        assertEquals(LoadMetadataTask.BAD_RESULT, results.get(1));
    }
}

/*
 * Runs FileUploadHelper.uploadZipFileForce against a local HttpServer whose reply body is whatever
 * the answer field holds when the request arrives. It also collects the UploadModel events the
 * helper posts on the default EventBus. The test registers itself in setUp and unregisters in
 * tearDown, so every event of an upload lands in events as "STATE:progress:fileName". Each answer
 * the helper does not accept, and a port with nothing listening, must give iCode 0, a null
 * gongdanId and a final FAIL event.
 */
package com.evledex.dzfs.common;

import com.evledex.dzfs.entity.UploadModel;
import com.evledex.dzfs.entity.UploadResultBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUploadHelperTest {
    private HttpServer server;
    /**
     * Read inside the handler on every request, so changing it between uploads changes the next
     * reply without restarting the server.
     */
    private String answer;
    /**
     * Filled by onEventMainThread and cleared before each upload, so its last entry is the final
     * state of that upload.
     */
    private final List<String> events = new ArrayList<>();
    private File zip;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The whole request body is read before replying, so the helper's upload can
                // finish writing before the response comes back.
                InputStream in = exchange.getRequestBody();
                byte[] b = new byte[4096];
                while (in.read(b) != -1) {
                }
                byte[] out = answer.getBytes("UTF-8");
                // Status 200 with the exact byte length, so the body is the only thing that can
                // make an upload fail.
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // A 12-byte file with a zip suffix; the helper only needs a file to send, not a valid
        // archive.
        zip = File.createTempFile("order", ".zip");
        FileOutputStream fos = new FileOutputStream(zip);
        fos.write("ZIPDATA-1234".getBytes("ISO-8859-1"));
        fos.close();
        // Registered after the server and file exist, so no event can arrive before the test is
        // ready for it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the default bus from posting to this instance after its test has
        // ended.
        EventBus.getDefault().unregister(this);
        // A delay of 0 closes the listening socket at once.
        server.stop(0);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(UploadModel model) {
        events.add(model.getState() + ":" + model.getProgress() + ":" + model.getFileName());
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/gongdanservice?action=save";
    }

    @Test
    public void anyOtherAnswerOrNoServerFails() throws Exception {
        // A JSON reply with sussess false, one with only a gongdanId, and an HTML page each stand
        // for a reply that is not a success.
        String[] answers = {"{\"sussess\":false}", "{\"gongdanId\":\"G8\"}", "<html>busy</html>"};
        for (String a : answers) {
            answer = a;
            events.clear();
            UploadResultBean result = FileUploadHelper.uploadZipFileForce(url(), zip);
            // The answer text is the assertion message, so a failure names the reply that broke
            // it.
            assertEquals(a, 0, result.iCode);
            assertNull(a, result.gongdanId);
            assertTrue(a, events.get(events.size() - 1).startsWith("FAIL:"));
        }
        // Binding to port 0 and then closing the socket yields a port that nothing is listening
        // on.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        events.clear();
        UploadResultBean result = FileUploadHelper.uploadZipFileForce("http://127.0.0.1:" + port + "/gongdanservice?action=save", zip);
        assertEquals(0, result.iCode);
        // With no server, the final event is FAIL with progress 0 and the zip's name.
        assertEquals("FAIL:0:" + zip.getName(), events.get(events.size() - 1));
    }
}

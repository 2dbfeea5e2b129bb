/*
 * Robolectric tests that start MainActivity and act as the web page, posting messages to its
 * Capacitor bridge and reading the replies the bridge evaluates as JavaScript. They check that
 * both plugins are registered and that the HTTP plugin sends bodies, merges JSON replies and
 * presents a client certificate. They also check that print writes the exact data bytes to the
 * printer socket. Each test gets a fresh MockWebServer, and the request helper points the HTTP
 * plugin at it.
 */
package com.zentevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.getcapacitor.*;
import java.io.*;
import java.security.*;
import java.util.UUID;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Plays the page's part: posts messages to the bridge of a started MainActivity.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Bridge bridge;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // Android ships a reduced "BC" provider.
        Security.removeProvider("BC");
        // An empty provider registers no algorithms, so lookups fall through to the other
        // installed providers.
        Security.addProvider(new Provider("BC", "1", "reduced") {});
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        server.start();
    }

    @After
    public void stop() throws Exception { server.shutdown(); }

    private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        var webView = shadowOf(bridge.getWebView());
        // The nanoTime suffix makes the callback id unique, so a reply can be matched to this
        // call.
        String id = "cb" + System.nanoTime();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        // Polls up to 200 times, 50 ms apart, so about 10 s in all, idling the main looper each
        // time so replies posted from plugin threads get run.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            // The reply is a JavaScript call whose argument is JSON, taken from the first '(' to
            // the last ')'.
            if (js != null && js.contains(id)) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        }
        throw new AssertionError("no reply");
    }

    private String request(JSONObject options) throws Exception {
        // Returns only the reply's data field.
        return call("ZimraHttp", "request", options.put("url", server.url("/").toString())).getString("data");
    }

    @Test
    public void startsWithBothPlugins() {
        assertNotNull(bridge.getPlugin("ZimraHttp"));
        assertNotNull(bridge.getPlugin("BluetoothPrint"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void postSendsBodyAndMergesJsonReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":42}"));
        // The status and ok flag are merged with the reply's JSON fields: a body of {"id":42}
        // gives {"status":200,"ok":true,"id":42}.
        assertEquals("{\"status\":200,\"ok\":true,\"id\":42}",
            request(new JSONObject().put("method", "post").put("body", "{\"total\":5}")));
        assertEquals("{\"total\":5}", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void nonJsonReplyResolvesUnderBodyAndNoUrlRejects() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        // A body that is not JSON goes under body, and 503 gives ok false.
        assertEquals("{\"status\":503,\"ok\":false,\"body\":\"down\"}", request(new JSONObject()));
        assertTrue(call("ZimraHttp", "request", new JSONObject()).toString().contains("\"url required\""));
    }

    @Test
    public void clientCertificateReachesServerThatRequiresIt() throws Exception {
        var serverCert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        var clientCert = new HeldCertificate.Builder().build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCert)
            .addTrustedCertificate(clientCert.certificate()).build().sslSocketFactory(), false);
        // The handshake fails unless the client presents a certificate the server trusts.
        server.requireClientAuth();
        server.enqueue(new MockResponse());
        // The plugin checks servers against the default trust store.
        var trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverCert.certificate());
        var file = File.createTempFile("trust", ".jks");
        try (var out = new FileOutputStream(file)) { trust.store(out, "secret".toCharArray()); }
        // Makes the file holding the server certificate the default trust store for later TLS
        // connections.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());

        request(new JSONObject().put("clientCertPem", clientCert.certificatePem())
            .put("clientKeyPem", clientCert.privateKeyPkcs8Pem()));
        // The first peer certificate the server saw must be the one passed in clientCertPem.
        assertEquals(clientCert.certificate(), server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    @Test
    public void printWritesDataBytesToPrinterSocket() throws Exception {
        String address = "00:11:22:33:44:55", text = "\u001b@Total \u00e95\n";
        assertTrue(call("BluetoothPrint", "print", new JSONObject().put("address", address).put("data", text))
            .getBoolean("success"));
        // The test expects the output sink of the shadow socket for the same address to hold what
        // the plugin wrote.
        var sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // In ISO-8859-1, ESC and é are each a single byte, so the expected array matches one byte
        // per character.
        assertArrayEquals(text.getBytes("ISO-8859-1"), sink.readNBytes(sink.available()));
        // A missing address is rejected before any Bluetooth work.
        assertTrue(call("BluetoothPrint", "print", new JSONObject()).toString().contains("\"address required\""));
    }
}

/*
 * Checks HttpSimple's four verbs against a local JDK HTTP server that echoes back the method, the
 * path, the Content-type and Accept headers, and the body as text. Each test gets a new server on
 * a free port, and overriding getUriBuilder points the client's base URL at it. The last test
 * separates an error status, raised as HttpResponseException carrying the status, from no answer
 * at all, raised as TechnicalException.
 */
package com.rendarel.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpSimpleTest {

    private HttpServer server;

    private HttpSimple client;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // answers with what it received; a path with "absent" in it is not found
        server.createContext("/", exchange -> {
            String received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-type") + " " + exchange.getRequestHeaders().getFirst("Accept")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = received.getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the encoded bytes, not the characters, as the header
            // needs.
            exchange.sendResponseHeaders(received.contains("absent") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        client = client(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static HttpSimple client(int port) {
        return new HttpSimple() {
            @Override
            public Uri.Builder getUriBuilder() {
                // The path segments given to the request methods are appended after /api/.
                return Uri.parse("http://127.0.0.1:" + port + "/api/").buildUpon();
            }
        };
    }

    @Test
    public void postAndPutSendTheirJsonBody() throws Exception {
        assertEquals("POST /api/plans application/json application/json {\"id\":1}", client.requestPOST(null, "{\"id\":1}", "plans"));
        assertEquals("PUT /api/plans/1 application/json application/json {\"id\":2}", client.requestPUT(null, "{\"id\":2}", "plans", "1"));
    }

    @Test
    public void getAndDeletePutPathsAndParametersInTheUrl() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tri", "nom asc");
        // The @ in the segment and the space in the parameter arrive encoded as %40 and %20; GET
        // and DELETE send no Content-type, no Accept and no body, which the echo prints as "null
        // null" and an empty end.
        assertEquals("GET /api/plans/a%40b.c?tri=nom%20asc null null ", client.requestGET(params, "plans", "a@b.c"));
        assertEquals("DELETE /api/plans/1?tri=nom%20asc null null ", client.requestDELETE(params, "plans", "1"));
    }

    @Test
    public void anErrorStatusOrNoAnswerIsThrown() {
        // The echoed line contains "absent", so the server answers 404.
        HttpResponseException notFound = assertThrows(HttpResponseException.class, () -> client.requestGET(null, "absent"));
        assertEquals(404, notFound.getStatusCode());

        int port = server.getAddress().getPort();
        // Once the server is stopped the port refuses connections, which the client reports as
        // TechnicalException.
        server.stop(0);
        assertThrows(TechnicalException.class, () -> client(port).requestGET(null, "plans"));
    }
}

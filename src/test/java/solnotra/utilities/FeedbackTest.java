/*
 * Tests that sending feedback issues a single POST to a local HTTP server, and that a second send
 * right after is refused with an error. The handler records the method, decoded query and decoded
 * body of each request into a shared list, which the assertions compare against expected text.
 */
package solnotra.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedbackTest {

    @Test
    void postsTheFeedbackOnceAnHour() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the URL property is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", exchange -> {
            received.add(exchange.getRequestMethod());
            received.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            // The body is decoded too, so the '&' inside the message shows as plain text in the
            // expected string.
            received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] reply = "1 sent".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("solnotra.feedback.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/send");

        try {
            assertTrue(Feedback.sendFeedback("The editor & the window work", "me@example.org"));
            assertEquals(List.of("POST",
                    "sending_by_get=true&subject=ZPE feedback&name=ZPE Feedback Agent&email=me@example.org",
                    "message=The editor & the window work"), received);

            // The refused call must fail before any request goes out, which the unchanged count of
            // three entries confirms.
            Exception again = assertThrows(Exception.class, () -> Feedback.sendFeedback("Again", null));
            assertEquals("You have already sent feedback within the last hour.", again.getMessage());
            assertEquals(3, received.size());
        } finally {
            server.stop(0);
            System.clearProperty("solnotra.feedback.url");
        }
    }
}

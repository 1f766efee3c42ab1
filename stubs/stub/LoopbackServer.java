// Base of the loopback HTTP stand-ins in stubs/: an HTTP server on 127.0.0.1 at a free port that
// hands each request to the subclass, one at a time, and sends back its JSON reply.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class LoopbackServer<T extends LoopbackServer<T>> {
    private HttpServer server;

    @SuppressWarnings("unchecked")
    public T start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return (T) this;
    }

    public void stop() {
        server.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    record Reply(int status, String json) {
    }

    abstract Reply handle(HttpExchange exchange) throws IOException;

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        synchronized (this) {
            reply = handle(exchange);
        }
        byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

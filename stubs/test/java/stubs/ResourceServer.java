/*
 * Stand-in for the server that the resource file is downloaded from. It serves a resource file
 * over HTTP at the Glu-Res-File-URL of res/raw/properties (on this machine). The file is made when
 * the server starts: Checksum.RESOURCE_FILE_SIZE bytes whose 32-bit little-endian words sum to
 * Checksum.RESOURCE_FILE_CHECKSUM. "Range: bytes=N-" gets 206 and the rest of the file; without
 * it, 200 and the whole file.
 */
package stubs;

import com.nordanix.android.Checksum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

public class ResourceServer {

    private static ResourceServer running = null;

    // when false, Range is ignored and the whole file is sent with 200
    public volatile boolean m_rangeSupported = true;
    // when set, each answer waits for it
    public volatile CountDownLatch m_hold = null;
    // where the last answer started in the file
    public volatile int m_lastFrom = -1;

    private final byte[] m_file;

    /** Starts the server once for the whole process and returns it. */
    public static synchronized ResourceServer start() throws IOException {
        if (running == null) {
            running = new ResourceServer(resourceFileUrl());
        }
        return running;
    }

    private static URL resourceFileUrl() throws IOException {
        for (String line : Files.readAllLines(Paths.get("res/raw/properties"))) {
            if (line.startsWith("Glu-Res-File-URL=")) {
                return new URL(line.substring(line.indexOf('=') + 1).trim());
            }
        }
        throw new IOException("No Glu-Res-File-URL in res/raw/properties");
    }

    private ResourceServer(URL url) throws IOException {
        m_file = makeFile((int) Checksum.RESOURCE_FILE_SIZE, Checksum.RESOURCE_FILE_CHECKSUM);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this::serve);
        server.start();
    }

    // Spreads the sum evenly over the whole words; trailing bytes stay zero.
    private static byte[] makeFile(int size, long checksum) {
        ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        int words = size / 4;
        long each = checksum / words;
        file.putInt(0, (int) (each + checksum % words));
        for (int i = 1; i < words; i++) {
            file.putInt(i * 4, (int) each);
        }
        return file.array();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            CountDownLatch hold = m_hold;
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (m_rangeSupported && range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        }
        m_lastFrom = from;
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (m_file.length - 1) + "/" + m_file.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, m_file.length - from);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(m_file, from, m_file.length - from);
        }
    }
}

// Stand-in for the Comverse credit-system HTTP API that SmscServiceManagerImpl.getComverseId asks for a subscriber's comverse id.
package stub.comverse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET ...?msisdn=N on 127.0.0.1 with the comverse id of N as the whole body (200), or 404 for an unknown
 * msisdn. The ids come from a data file of lines {@code msisdn=comverseId}.
 */
public final class ComverseStub {

    private static final Pattern MSISDN = Pattern.compile("(?:^|&)msisdn=([^&]*)");

    private final HttpServer server;

    public ComverseStub(int port, String dataFile) throws IOException {
        Properties ids = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.US_ASCII)) {
            ids.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher m = MSISDN.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            String id = m.find() ? ids.getProperty(m.group(1)) : null;
            if (id == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = id.getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, data file. Runs until killed. */
    public static void main(String[] args) throws IOException {
        new ComverseStub(Integer.parseInt(args[0]), args[1]);
    }
}

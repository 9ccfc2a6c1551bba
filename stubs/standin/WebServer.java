// Stand-in for the web services the app calls (Google weather, Google Reader, the stock quotes,
// Twitter, Facebook's REST API): a local HTTP server that answers from the files of a folder and
// records what is posted to it. Point the app at it with the system property "slidescreen.web".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebServer {

    /** One POST request as received. */
    public static class Post {
        public final String path;
        public final String query;
        public final String body;

        Post(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /** Every POST so far, in order. */
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private final File root;
    private HttpServer server;

    public WebServer(File root) {
        this.root = root;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:PORT. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * /a/b?q is answered with the file a/b_<q, every char outside [A-Za-z0-9.-] made '_'> when
     * it exists, else with a/b, else 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        // Every method is answered from the same files; a POST body is only recorded, and nothing
        // changes as it would on the real services.
        if (exchange.getRequestMethod().equals("POST")) {
            posts.add(new Post(path, query, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        in.close();
        File file = null;
        if (query != null) {
            file = new File(root, path + "_" + query.replaceAll("[^A-Za-z0-9.-]", "_"));
        }
        if (file == null || !file.isFile()) {
            file = new File(root, path);
        }
        if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // No Content-Type or other header of the real services' responses is set.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}

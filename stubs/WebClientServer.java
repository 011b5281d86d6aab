/*
 * STAND-IN for the till's two native services, libweb_till.so and libweb_setup.so (the scripts
 * beside this file start it). It is not those programs: it only serves one web client folder of
 * the data directory over HTTP, which is all that TillActivity and ServiceSupervisor need.
 *
 * Run: java stubs/WebClientServer.java <web client folder> --data-dir <dir> --http <host:port> [...]
 * serves <dir>/<web client folder> at http://<host:port>/ ("/" gives index.html); other
 * arguments are taken and left alone. It ends when its standard input closes.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebClientServer {

    public static void main(String[] args) throws IOException {
        String dataDir = ".";
        String http = "127.0.0.1:8090";
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data-dir")) {
                dataDir = args[i + 1];
            } else if (args[i].equals("--http")) {
                http = args[i + 1];
            }
        }
        Path root = Paths.get(dataDir, args[0]).toAbsolutePath().normalize();
        int colon = http.lastIndexOf(':');
        HttpServer server = HttpServer.create(
                new InetSocketAddress(http.substring(0, colon), Integer.parseInt(http.substring(colon + 1))), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve((path.endsWith("/") ? path + "index.html" : path).substring(1)).normalize();
            byte[] body;
            int status = 200;
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", type(file.toString()));
            } else {
                status = 404;
                body = "not found".getBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + root + " on " + http);
        // ends with the program that started it, when that one closes the input
        while (System.in.read() != -1) {
            continue;
        }
        System.exit(0);
    }

    static String type(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".js")) {
            return "application/javascript";
        } else if (name.endsWith(".css")) {
            return "text/css";
        } else if (name.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }
}

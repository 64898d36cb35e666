// Stand-in for the two servers the app reaches, neither of which can be had here: the domain-list
// server (https://domains.example/logo.png, served on 127.0.0.1:443 with a self-signed certificate)
// and the site that the list names (plain HTTP on a loopback port). Both serve the files of one
// folder: GET answers a file's content (a folder's index.html), HEAD answers 200 for a file or
// folder that exists and 404 otherwise.
// Run: java stubs/StandIn.java <folder> <site port> <keystore.p12> <keystore password>
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        HttpHandler files = exchange -> {
            Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean exists = path.startsWith(root) && Files.exists(path);
            Path file = Files.isDirectory(path) ? path.resolve("index.html") : path;
            if (exists && "HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else if (exists && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        };

        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer list = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        list.setHttpsConfigurator(new HttpsConfigurator(ssl));
        list.createContext("/", files);
        list.start();

        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        site.createContext("/", files);
        site.start();
    }
}

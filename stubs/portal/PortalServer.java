/*
 * Stand-in for the portal server https://portal.example: serves the files of a folder over HTTPS
 * on this machine's port 443. Its self-signed certificate for portal.example is portal.keystore
 * beside this file, which the JVM's javax.net.ssl.keyStore settings name (see README).
 */
package portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public final class PortalServer {
    private PortalServer() {}

    public static HttpsServer start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " as https://portal.example/");
    }
}

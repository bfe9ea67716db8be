// Stand-in for the firmware host firmware.example, which can't be had here: serves the files of a folder
// over HTTP on 127.0.0.1:<port>; GET /esp32/<name> returns that file, any other name gives 404.
// The app reaches it with no code change through the JVM's proxy setting:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.   Start: java stubs/FirmwareHost.java <folder> <port>
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareHost {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/esp32/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/esp32/".length()));
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (file.isFile() ? "" : " not found"));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + folder + " at http://firmware.example/esp32/ on " + server.getAddress());
    }
}

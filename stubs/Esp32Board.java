// Stand-in for the ESP32 board (a device): listens on 127.0.0.1:8080; for each connection it reads the
// 4-byte big-endian firmware size and that many bytes, writes them to <file>, prints the size and
// answers one byte.   Start: java stubs/Esp32Board.java <file>
// main returns once it listens; its non-daemon thread keeps serving.
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class Esp32Board {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
        System.out.println("board listening on " + server.getLocalSocketAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] firmware = new byte[in.readInt()];
                    in.readFully(firmware);
                    Files.write(Path.of(args[0]), firmware);
                    System.out.println("flashed " + firmware.length + " bytes to " + args[0]);
                    socket.getOutputStream().write(1);
                } catch (IOException e) {
                    System.out.println("flash failed: " + e);
                }
            }
        }).start();
    }
}

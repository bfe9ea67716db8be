import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import top.lordetro.esp32ota1.MainActivity;
import top.lordetro.esp32ota1.R;

/** The jobs through the real MainActivity, the firmware host stand-in and the ESP32 board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Relative to the working directory; the HTTP server resolves each requested name against this
     * folder.
     */
    static final File SERVED = new File("target/served");
    /**
     * Overwritten on every flash the board server receives and shared by all tests, so a test that
     * checks it must delete it first.
     */
    static final File BOARD = new File("target/board.bin");
    /**
     * 300000 / 4096 gives 73 full blocks of 4096 bytes (299008 bytes) and 992 bytes left over, so
     * the count rounds up to 74.
     */
    static final byte[] FIRMWARE = new byte[300_000]; // 74 blocks of 4 KB
    /**
     * Kept short and distinct so a download by name can be told apart from the default firmware.
     */
    static final byte[] OTHER = "other firmware".getBytes();

    @BeforeClass
    public static void startStandIns() throws Exception {
        SERVED.mkdirs();
        // Seed 1 gives the same bytes on every run, and random content makes a truncated or
        // reordered copy fail assertArrayEquals.
        new Random(1).nextBytes(FIRMWARE);
        Files.write(new File(SERVED, "ESP32Helper.ino.bin").toPath(), FIRMWARE);
        Files.write(new File(SERVED, "other.bin").toPath(), OTHER);
        FirmwareHost.main(new String[] {SERVED.getPath(), "18000"});
        Esp32Board.main(new String[] {BOARD.getPath()});
        // With these set, the JVM's plain-HTTP URL connections go to the local server on port
        // 18000 whatever host the app names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18000");
    }

    /**
     * The saved name is always ESP32Helper.ino.bin, whatever was typed:
     * downloadSavesFirmwareByName requests other.bin and finds its bytes here.
     */
    static File downloaded(MainActivity activity) {
        return new File(activity.getApplicationInfo().dataDir, "data/esp32bin/ESP32Helper.ino.bin");
    }

    static void assertFields(MainActivity activity, String ip, String bin) {
        assertEquals(ip, Start.field(activity, R.id.txtESP32IP));
        assertEquals(bin, Start.field(activity, R.id.txtESPBin));
    }

    /**
     * Start.tap throws when no closing toast shows, so the list it returns always ends with the
     * closing toast.
     */
    static String lastToast(MainActivity activity, int button) throws InterruptedException {
        List<String> toasts = Start.tap(activity, button);
        return toasts.get(toasts.size() - 1);
    }

    @Test
    public void startShowsDefaults() {
        assertFields(Start.open(), "192.168.8.1", "ESP32Helper.ino.bin");
    }

    @Test
    public void downloadSavesFirmwareByName() throws Exception {
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESPBin, "other.bin");
        // A success replaces the firmware field with the DOWNLOADED marker and stores that same
        // marker under BIN_LOCAL_PATH in the "ESP32" preferences.
        assertEquals(List.of("Firmware Downloading ...", "Firmware Download Successed!"), Start.tap(activity, R.id.buttonBINDownload));
        assertArrayEquals(OTHER, Files.readAllBytes(downloaded(activity).toPath()));
        assertFields(activity, "192.168.8.1", "DOWNLOADED");
        assertEquals("DOWNLOADED", activity.getSharedPreferences("ESP32", 0).getString("BIN_LOCAL_PATH", null));
    }

    @Test
    public void downloadOfEmptyNameAsksForDefaultFirmware() throws Exception {
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESPBin, "");
        // An empty field still downloads, and the saved bytes equal FIRMWARE, the file served as
        // ESP32Helper.ino.bin.
        assertEquals("Firmware Download Successed!", lastToast(activity, R.id.buttonBINDownload));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(downloaded(activity).toPath()));
    }

    @Test
    public void downloadOfUnknownNameFails() throws Exception {
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESPBin, "missing.bin");
        // The server answers 404 for a name it lacks, and the field then keeps the typed name
        // instead of DOWNLOADED.
        assertEquals("Firmware Download Failed!", lastToast(activity, R.id.buttonBINDownload));
        assertFields(activity, "192.168.8.1", "missing.bin");
    }

    @Test
    public void flashSendsDownloadedFirmwareToBoard() throws Exception {
        // Builds the controller here rather than through Start.open so the activity can be paused
        // later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        Start.type(activity, R.id.txtESP32IP, "127.0.0.1");
        assertEquals("Firmware Download Successed!", lastToast(activity, R.id.buttonBINDownload));
        // Posted before the tap, so the pause runs among the first main-looper tasks that tap
        // executes, and the flash must then finish with the activity paused.
        new Handler(Looper.getMainLooper()).post(screen::pause); // a system dialog shows during the flash
        // The progress toasts end in "..." and only the success toast closes the list; 74 matches
        // the block count of FIRMWARE.
        assertEquals(List.of("Firmware Uploading ...", "Firmware writing 50 blocks ...", "Firmware writing 74 blocks ...", "Firmware Flash Success !"),
                Start.tap(activity, R.id.buttonESP32OTA));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(BOARD.toPath()));
        // A successful flash removes the local copy.
        assertFalse(downloaded(activity).exists());
    }

    @Test
    public void flashBeforeDownloadSendsNothing() throws Exception {
        BOARD.delete();
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESP32IP, "127.0.0.1");
        // The single toast has no trailing "...", so tap returns at once.
        assertEquals(List.of("Please Download Bin First!"), Start.tap(activity, R.id.buttonESP32OTA));
        assertFalse(BOARD.exists());
    }

    @Test
    public void flashFailsWithoutFileOrBoard() throws Exception {
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESP32IP, "127.0.0.1");
        // The field holds the marker, but no file was downloaded in this test, so the flash has
        // nothing to send.
        Start.type(activity, R.id.txtESPBin, "DOWNLOADED");
        assertEquals("Firmware Flash Failed !", lastToast(activity, R.id.buttonESP32OTA));
        // Downloads the file so that the second failure below comes only from the unreachable
        // address.
        lastToast(activity, R.id.buttonBINDownload);
        Start.type(activity, R.id.txtESP32IP, "127.0.0.2"); // loopback, where no board listens
        assertEquals("Firmware Flash Failed !", lastToast(activity, R.id.buttonESP32OTA));
    }

    @Test
    public void nextStartShowsWhatOtaSaved() throws Exception {
        MainActivity activity = Start.open();
        Start.type(activity, R.id.txtESP32IP, "127.0.0.2");
        Start.type(activity, R.id.txtESPBin, "other.bin");
        // The result is ignored; the fields are saved even though no firmware was downloaded and
        // no board listens.
        Start.tap(activity, R.id.buttonESP32OTA);
        assertFields(Start.open(), "127.0.0.2", "other.bin");
    }
}

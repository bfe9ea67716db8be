/*
 * Helper methods that the tests share: open a fully set-up MainActivity, read a field, type into
 * one, and tap a button while running the main looper by hand and collecting the toasts until a
 * closing one shows. The start test chains them, using the system properties to choose the typed
 * values and the button order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import top.lordetro.esp32ota1.MainActivity;
import top.lordetro.esp32ota1.R;

/**
 * The start: Robolectric plays Android and opens the real MainActivity; this prints both fields, types
 * -Dip and -Dbin when given, taps -Dtap (download,ota) in order and prints each toast and the fields after.
 * Run by README's start command only (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = open();
        print(activity);
        type(activity, R.id.txtESP32IP, System.getProperty("ip"));
        type(activity, R.id.txtESPBin, System.getProperty("bin"));
        // An unset or empty -Dtap splits to one empty string, which the isEmpty check skips, as it
        // skips the gap in "download,,ota".
        for (String button : System.getProperty("tap", "").split(",")) {
            if (!button.isEmpty()) {
                System.out.println("tap " + button);
                // Any name other than "ota" taps the download button.
                for (String toast : tap(activity, button.equals("ota") ? R.id.buttonESP32OTA : R.id.buttonBINDownload)) {
                    System.out.println("toast: " + toast);
                }
                print(activity);
            }
        }
    }

    /**
     * setup() runs the create, start and resume steps, so the views exist and hold their initial
     * values.
     */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void print(MainActivity activity) {
        System.out.println("ESP32 IP: " + field(activity, R.id.txtESP32IP) + "\nFirmware: " + field(activity, R.id.txtESPBin));
    }

    static String field(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static void type(MainActivity activity, int id, String text) {
        // A null value from an unset property leaves the field as it is, while an empty string
        // clears it.
        if (text != null) {
            ((EditText) activity.findViewById(id)).setText(text);
        }
    }

    /** Taps the button, then runs the main looper as Android would until a toast that doesn't end in "..." shows. */
    static List<String> tap(MainActivity activity, int button) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<String> toasts = new ArrayList<>();
        activity.findViewById(button).performClick();
        // Work on background threads posts to the main looper later, so an idle looper sleeps 10
        // ms and polls again until the 60-second deadline.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // The count is compared around a single task so the toast is tied to it; if one task
            // shows two toasts, only the latest is recorded.
            int shown = ShadowToast.shownToastCount();
            main.runOneTask();
            if (ShadowToast.shownToastCount() > shown) {
                String toast = ShadowToast.getTextOfLatestToast();
                toasts.add(toast);
                // Progress toasts end in "..." and keep the loop running; any other text ends the
                // tap.
                if (!toast.endsWith("...")) {
                    return toasts;
                }
            }
        }
        // Reached only when the deadline passes, and the message lists the progress toasts
        // collected so far.
        throw new AssertionError("no closing toast after " + toasts);
    }
}

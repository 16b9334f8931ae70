package uk.bramelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android would (create, start, resume) with the stubs/
 * stand-in up, does the page's part (ready(), then play() of -Dchannel, the page's first channel
 * by default), runs the clock for a few seconds and prints each event that the app sends to the
 * page and the title of each dialog. Not a test: it asserts nothing.
 *   mvn -q test -Dtest=StartApp -Dchannel=sport
 */
public class StartApp extends AppCase {
    @Test
    public void run() throws Exception {
        start();
        signedBy("update.crt");
        System.out.println("MainActivity resumed; the page calls ready() and play(\"" + System.getProperty("channel", "news") + "\")");
        bridge.ready();
        bridge.play(System.getProperty("channel", "news"));
        AlertDialog[] dialog = {null};
        int[] printed = {0};
        until(() -> {
            List<String> events = events();
            while (printed[0] < events.size()) System.out.println("page event  " + events.get(printed[0]++));
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != dialog[0] && latest != null) System.out.println("dialog      " + shadowOf(latest).getTitle());
            dialog[0] = latest;
            return false;
        }, 8_000);
    }
}

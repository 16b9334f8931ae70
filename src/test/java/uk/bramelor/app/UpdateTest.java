package uk.bramelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** Jobs 11 and 12: update checks on request, and the verified download and install. */
public class UpdateTest extends AppCase {
    static final Path MANIFEST = WWW.resolve("vendor.example/app-update.json");
    String served;

    void serve(String from, String to) throws Exception {
        Files.writeString(MANIFEST, served.replace(from, to));
    }

    @Before
    public void keep() throws Exception {
        served = Files.readString(MANIFEST);
    }

    @After
    public void restore() throws Exception {
        Files.writeString(MANIFEST, served);
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    static String shown(String title) throws Exception {
        assertTrue(title + " but " + title(), until(() -> title.equals(title()), 30_000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        run(10);
    }

    /** Checks on request, then chooses Update. */
    void update() throws Exception {
        bridge.checkUpdates();
        shown("Bramelor 1.2.0 is ready");
        click(AlertDialog.BUTTON_POSITIVE);
    }

    File kept() {
        return new File(activity.getFilesDir(), "updates/bramelor-update.apk");
    }

    boolean awaiting() {
        return activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("updateAwaitingPermission", false);
    }

    @Test
    public void checkOnRequestTellsWhatItFound() throws Exception {
        start();
        bridge.checkUpdates();
        String message = shown("Bramelor 1.2.0 is ready");
        assertTrue(message.startsWith("What’s new\n\n• Faster channel changes\n\n• Sharper picture-in-picture\n\n"));
        serve("\"versionCode\": 4", "\"versionCode\": 3");
        bridge.checkUpdates();
        shown("You’re up to date");
        StandInServer.stop();
        bridge.checkUpdates();
        shown("Couldn’t check for updates");
        StandInServer.start();
        serve("\"versionCode\": 3", "\"versionCode\": 4");
        click(AlertDialog.BUTTON_POSITIVE);
        shown("Bramelor 1.2.0 is ready");
    }

    @Test
    public void manifestRules() throws Exception {
        start();
        List<String> states = new ArrayList<>();
        serve("\"versionCode\": 4", "\"versionCode\": 3");
        AppUpdater updater = new AppUpdater(activity, states::add);
        updater.check(false);
        updater.check(true);
        shown("You’re up to date");
        assertEquals(List.of("current"), states);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        updater.check(true);
        updater.check(false);
        shown("You’re up to date");
        assertEquals(2, states.size());
        StringBuilder changes = new StringBuilder("\"changes\": [\"0\"");
        for (int i = 1; i < 25; i++) changes.append(", \"").append(i).append('"');
        serve("\"changes\": [", changes + ", ");
        bridge.checkUpdates();
        assertTrue(shown("Bramelor 1.2.0 is ready").contains("• 19\n\nThe download"));
        serve("\"uk.bramelor.app\"", "\"uk.bramelor.other\"");
        bridge.checkUpdates();
        shown("Couldn’t check for updates");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        serve("\"changes\": [", "\"changes\": [\"" + "x".repeat(65_536) + "\", ");
        updater.check(true);
        shown("Couldn’t check for updates");
        assertEquals(2, states.size());
    }

    @Test
    public void updateIsVerifiedKeptAndOpenedInTheInstaller() throws Exception {
        start();
        signedBy("update.crt");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        update();
        assertTrue(until(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://uk.bramelor.app.files/updates/bramelor-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(kept().isFile());
        assertFalse(new File(kept().getParentFile(), "download.part").exists());
    }

    @Test
    public void aBadDownloadOrSignerLeavesNoUpdate() throws Exception {
        start();
        signedBy("server.crt");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        update();
        shown("The update wasn’t installed");
        signedBy("update.crt");
        String sha = served.replaceAll("(?s).*\"sha256\": \"(\\w+)\".*", "$1");
        String bytes = served.replaceAll("(?s).*\"bytes\": (\\d+).*", "$1");
        for (String[] change : new String[][] {{sha, "0".repeat(64)}, {"\"bytes\": " + bytes, "\"bytes\": " + (Long.parseLong(bytes) - 1)}}) {
            serve(change[0], change[1]);
            update();
            shown("The update wasn’t installed");
        }
        assertFalse(kept().getParentFile().list().length > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelShowsNothing() throws Exception {
        start();
        signedBy("update.crt");
        bridge.checkUpdates();
        shown("Bramelor 1.2.0 is ready");
        CountDownLatch held = new CountDownLatch(1);
        ReflectionHelpers.<ExecutorService>getField(ReflectionHelpers.getField(activity, "updater"), "worker")
                .execute(() -> {
                    try {
                        held.await();
                    } catch (InterruptedException ignored) {
                    }
                });
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        held.countDown();
        run(3_000);
        assertNull(title());
        assertEquals("Updating Bramelor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(kept().exists());
    }

    @Test
    public void leavingDuringADownloadIsQuiet() throws Exception {
        start();
        signedBy("update.crt");
        update();
        controller.pause().stop().destroy();
        // as Android does once onDestroy returns: the activity's windows, the download's among them, go
        WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), "MainActivity", "Activity");
        controller = null;
        // the download's end, whichever it is, then finds no window to take down
        run(3_000);
    }

    @Test
    public void installWaitsForThePermissionAcrossARestart() throws Exception {
        start();
        signedBy("update.crt");
        update();
        shown("Allow Bramelor updates");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:uk.bramelor.app", settings.getDataString());
        assertTrue(awaiting());
        assertTrue(new AppUpdater(activity, state -> {}).isBusy());
        byte[] apk = Files.readAllBytes(kept().toPath());
        Files.delete(kept().toPath());
        assertFalse(new AppUpdater(activity, state -> {}).isBusy());
        Files.write(kept().toPath(), apk);
        controller.pause().resume();
        run(1_100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        run(1_100);
        assertEquals("content://uk.bramelor.app.files/updates/bramelor-update.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(awaiting());
    }

    @Test
    public void withoutASettingsScreenItExplainsAndClearsTheFlag() throws Exception {
        start();
        signedBy("update.crt");
        update();
        shown("Allow Bramelor updates");
        shadowOf(activity.getApplication()).checkActivities(true);
        click(AlertDialog.BUTTON_POSITIVE);
        shown("Allow app updates in Settings");
        assertFalse(awaiting());
        assertFalse(new AppUpdater(activity, state -> {}).isBusy());
    }
}

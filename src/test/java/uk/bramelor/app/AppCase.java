package uk.bramelor.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import androidx.media3.ui.PlayerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** Starts MainActivity as Android does, with the stubs/ stand-in up, and reads what it sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final Path WWW = Paths.get(System.getProperty("stubs.dir", "target/stubs"), "www");
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;
    protected PlayerView picture;
    protected MainActivity.Bridge bridge;

    @Before
    public void standIn() throws Exception {
        DeviceShadows.Page.scripts.clear();
        StandInServer.start();
        // Robolectric keeps these from one test to the next
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.setCanRequestPackageInstalls(false);
        device.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // and FileProvider the first files folder it saw, though each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        picture = (PlayerView) root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("BramelorNative");
        return activity;
    }

    /** The page events sent so far, each as "type: value". */
    protected static List<String> events() {
        List<String> events = new ArrayList<>();
        try {
            for (String script : DeviceShadows.Page.scripts) {
                JSONArray call = new JSONArray("[" + script.substring(script.lastIndexOf("bramelorEvent(") + 14, script.length() - 1) + "]");
                events.add(call.getString(0) + ": " + call.getString(1));
            }
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return events;
    }

    /** Runs the main looper's clock in 10 ms steps, giving other threads real time, until done. */
    protected static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 10) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }

    protected static boolean until(String event, long millis) throws InterruptedException {
        return until(() -> events().contains(event), millis);
    }

    protected static void run(long millis) throws InterruptedException {
        until(() -> false, millis);
    }

    /** Gives the installed app a signer: the update's (update.crt) or another one. */
    protected void signedBy(String certificate) throws Exception {
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {
                new Signature(Files.readAllBytes(WWW.resolveSibling(certificate)))});
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
    }
}

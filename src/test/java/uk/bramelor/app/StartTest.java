package uk.bramelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() throws Exception {
        stubs.StandInServer.start();
        try { java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://vendor.example/app-update.json").openConnection(); System.out.println("code " + c.getResponseCode() + " " + c.getClass()); } catch (Exception e) { e.printStackTrace(System.out); }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = (FrameLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("BramelorNative");
        bridge.ready();
        bridge.play("news");
        for (int i = 0; i < 500; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1); }
        System.out.println(DeviceShadows.Page.scripts);
        System.out.println("width " + web.getWidth());
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(Files.readAllBytes(Paths.get("target/stubs/update.crt")))});
        info.signingInfo = signing;
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.checkUpdates();
        for (int i = 0; i < 300; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1); }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1); }
        System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        System.out.println(shadowOf(activity).getNextStartedActivity());
    }
}

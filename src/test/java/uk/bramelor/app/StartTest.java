package uk.bramelor.app;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 1, the start, with the page it assembles, and job 10, orientation. */
public class StartTest extends AppCase {
    @Test
    public void startLoadsTheAssembledPageAndBuildsThePlayer() throws Exception {
        start();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://portal.example/", page.baseUrl);
        for (String placeholder : new String[] {"__APP_VERSION__", "__BRAND_LOGO__", "BUNDLED_STYLE", "BUNDLED_SCRIPT"}) {
            assertFalse(placeholder, page.data.contains(placeholder));
        }
        assertTrue(page.data.contains("v1.1.1"));
        assertTrue(page.data.contains("src=\"data:image/png;base64,iVBORw0KGgo"));
        assertTrue(page.data.contains("#video {"));
        assertTrue(page.data.contains("window.bramelorEvent = function"));
        assertTrue(picture.getPlayer() instanceof ExoPlayer);
        assertFalse(bridge.isTv());
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        File apk = new File(activity.getFilesDir(), "updates/bramelor-update.apk");
        assertEquals("content://uk.bramelor.app.files/updates/bramelor-update.apk",
                FileProvider.getUriForFile(activity, "uk.bramelor.app.files", apk).toString());
    }

    @Test
    public void rotateAndPortraitAreSavedForTheNextStart() throws Exception {
        start();
        bridge.rotate();
        run(10);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        controller.pause().stop().destroy();
        start();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.portrait();
        run(10);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        controller.pause().stop().destroy();
        start();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tvIsLandscapeWithoutRotationOrPip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        start();
        assertTrue(bridge.isTv());
        assertFalse(bridge.canPip());
        bridge.rotate();
        bridge.portrait();
        bridge.ready();
        run(10);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("device: tv", events().get(0));
    }
}

package uk.bramelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.WindowManager;
import androidx.media3.common.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 6 and 14: the page's ready call, channels, reconnecting, pause, media session, lifecycle. */
public class PlayerTest extends AppCase {
    static final String ERROR = "status: Connection interrupted. Reconnecting…", TUNING = "status: Tuning in…";

    static long count(String event) {
        return events().stream().filter(event::equals).count();
    }

    DeviceShadows.Session session() {
        return Shadow.extract(ReflectionHelpers.<MediaSession>getField(activity, "mediaSession"));
    }

    String tuned() {
        return picture.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    void onAir(String channel) throws Exception {
        bridge.ready();
        bridge.play(channel);
        assertTrue(until("playing: true", 10_000));
    }

    @Test
    public void readySendsTheDeviceAndStateThenChecksForUpdates() throws Exception {
        start();
        bridge.play("news");
        assertTrue(until(() -> picture.getPlayer().isPlaying(), 10_000));
        assertTrue(events().isEmpty());
        bridge.ready();
        run(1_900);
        assertEquals(List.of("device: touch", "playing: true", "status: On air"), events());
        assertTrue(until(() -> events().size() == 4, 3_000));
        assertTrue(events().get(3).startsWith("update: {\"packageName\":\"uk.bramelor.app\",\"versionCode\":4"));
    }

    @Test
    public void playTunesOnlyValidChannelsAndKeepsTheScreenOn() throws Exception {
        start();
        onAir("news");
        assertEquals(List.of("device: touch", TUNING, "status: On air", "playing: true"), events().subList(0, 4));
        assertEquals("https://portal.example/iptv/news/index.m3u8", tuned());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(session().active);
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
        for (String name : new String[] {"News", "news/../x", "", "a".repeat(81)}) {
            bridge.play(name);
        }
        bridge.play("a".repeat(80));
        run(10);
        assertEquals("https://portal.example/iptv/" + "a".repeat(80) + "/index.m3u8", tuned());
    }

    @Test
    public void reconnectBacksOffLinearlyToFifteenSecondsAndReadyResetsIt() throws Exception {
        start();
        bridge.ready();
        bridge.play("gone");
        assertTrue(until(() -> count(ERROR) == 1, 10_000));
        run(1_400);
        assertEquals(1, count(TUNING));
        run(200);
        assertEquals(2, count(TUNING));
        assertTrue(until(() -> count(ERROR) == 2, 10_000));
        run(2_850);
        assertEquals(2, count(TUNING));
        run(200);
        assertEquals(3, count(TUNING));
        ReflectionHelpers.setField(activity, "retries", 20);
        assertTrue(until(() -> count(ERROR) == 3, 10_000));
        run(14_800);
        assertEquals(3, count(TUNING));
        Path gone = WWW.resolve("portal.example/iptv/gone"), news = WWW.resolve("portal.example/iptv/news");
        Files.createDirectories(gone);
        try {
            for (String file : new String[] {"index.m3u8", "segment.aac"}) Files.copy(news.resolve(file), gone.resolve(file));
            run(300);
            assertEquals(4, count(TUNING));
            assertTrue(until("status: On air", 10_000));
            assertEquals(0, (int) ReflectionHelpers.getField(activity, "retries"));
        } finally {
            for (String file : new String[] {"index.m3u8", "segment.aac", ""}) Files.deleteIfExists(gone.resolve(file));
        }
    }

    @Test
    public void pauseSessionControlsAndLive() throws Exception {
        start();
        onAir("news");
        Player player = picture.getPlayer();
        bridge.togglePause();
        assertTrue(until("playing: false", 1_000));
        assertFalse(player.getPlayWhenReady());
        assertTrue(events().contains("status: Paused"));
        session().callback.onPlay();
        assertTrue(player.getPlayWhenReady());
        session().callback.onPause();
        assertFalse(player.getPlayWhenReady());
        bridge.live();
        run(10);
        assertTrue(player.getPlayWhenReady());
        assertTrue(until(() -> count("playing: true") == 2, 5_000));
    }

    @Test
    public void mediaSessionMetadataIsCutAndSkipsChangeChannel() throws Exception {
        start();
        bridge.ready();
        bridge.metadata("a".repeat(150), "t".repeat(400));
        run(10);
        MediaMetadata metadata = session().metadata;
        assertEquals("a".repeat(100), metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("t".repeat(300), metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        session().callback.onSkipToNext();
        session().callback.onSkipToPrevious();
        assertEquals(List.of("device: touch", "key: ChannelUp", "key: ChannelDown"), events());
    }

    @Test
    public void stopReleasesStartRetunesAndThePageHearsOfResumeAndLayout() throws Exception {
        start();
        onAir("news");
        Player first = picture.getPlayer();
        controller.pause().stop();
        assertNull(picture.getPlayer());
        assertFalse(session().active);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceShadows.Page.scripts.clear();
        controller.start().resume();
        assertNotSame(first, picture.getPlayer());
        assertEquals("https://portal.example/iptv/news/index.m3u8", tuned());
        assertTrue(events().contains("resume: "));
        assertTrue(until("playing: true", 10_000));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        run(100);
        assertFalse(events().contains("layout: "));
        run(60);
        assertTrue(events().contains("layout: "));
        bridge.exit();
        run(10);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs a single-activity app in which a WebView page, built from bundled assets, drives a media3
 * ExoPlayer video surface placed beneath it. The page calls native code through the Bridge
 * JavaScript interface. Native code answers through dispatch, which reaches window.bramelorEvent
 * only after onPageFinished or Bridge.ready has set pageReady. Bridge methods that change state
 * post their work to the main-looper handler, which also runs the reconnect retry and the delayed
 * layout events. The player is built in onStart and released in onStop, while channel and
 * shouldPlay survive so createPlayer can retune. A MediaSession and picture-in-picture reflect the
 * same playback state.
 */
package uk.bramelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Runs every Bridge post, the reconnect backoff and the delayed layout dispatches on the main
     * thread; onDestroy drops all of its pending messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    private PlayerView picture;
    private ExoPlayer player;
    private MediaSession mediaSession;
    private AppUpdater updater;
    /**
     * An empty value means nothing has been tuned yet. Only tune sets it, after the slug check,
     * and it is kept across player release so createPlayer can retune.
     */
    private String channel = "";
    private boolean tv;
    /**
     * The user's play intent; onResume and retry reapply it, and it chooses between the "On air"
     * and "Paused" status text.
     */
    private boolean shouldPlay = true;
    /**
     * True from enterPip's request until onPictureInPictureModeChanged, so the onPause that comes
     * with entering picture-in-picture does not pause the video.
     */
    private boolean pipRequested;
    private boolean fullScreen;
    private boolean pipActive;
    /**
     * The visibility the page last reported through Bridge.bounds; enterPip refuses to start while
     * it is false.
     */
    private boolean pictureVisible;
    /**
     * True between onStart and onStop, so a retry that fires after the player is released does
     * nothing.
     */
    private boolean started;
    private boolean pageReady;
    /**
     * Counts consecutive player errors since the last READY state or tune, and sets the backoff
     * delay.
     */
    private int retries;

    /**
     * Reconnects by jumping to the default (live) position and preparing again, so a failed stream
     * resumes at the live edge instead of where it broke.
     */
    private final Runnable retry = () -> {
        if (started && player != null && !channel.isEmpty()) {
            player.seekToDefaultPosition();
            player.prepare();
            player.setPlayWhenReady(shouldPlay);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        tv = modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        // TV devices are forced to landscape; other devices restore the orientation last saved by
        // rotate or portrait, or leave it unspecified if none was saved.
        setRequestedOrientation(tv
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : getPreferences(MODE_PRIVATE).getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        getWindow().setStatusBarColor(Color.rgb(7, 19, 31));
        getWindow().setNavigationBarColor(Color.rgb(7, 19, 31));

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(7, 19, 31));

        // The video view starts at 1x1 and is added before the transparent WebView, so it is drawn
        // underneath; the page later positions it with Bridge.bounds so it shows through a hole in
        // the page.
        picture = (PlayerView) getLayoutInflater().inflate(R.layout.player, root, false);
        picture.setUseController(false);
        picture.setFocusable(false);
        picture.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A view within 2 px of the page width counts as full width and loses its rounded
                // corners. Otherwise the radius is 8 dp, for example 22 px at density 2.75.
                boolean fullWidth = web != null && view.getWidth() >= web.getWidth() - 2;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        fullWidth ? 0 : 8 * getResources().getDisplayMetrics().density);
            }
        });
        // Without outline clipping, the rounded outline set above would not cut the video's
        // corners.
        picture.setClipToOutline(true);
        root.addView(picture, new FrameLayout.LayoutParams(1, 1));

        web = new WebView(this);
        // Transparent, so the video view underneath shows through.
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setTextZoom(100);
        // WebView builds older than Chrome 100 render in software
        Matcher chrome = Pattern.compile("Chrome/(\\d+)")
                .matcher(settings.getUserAgentString());
        // For example, a user agent containing "Chrome/96" gives 96, which is below 100, so that
        // WebView renders in software; if no version is found, the default layer type is kept.
        if (chrome.find() && Integer.parseInt(chrome.group(1)) < 100) {
            web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return !"https".equals(uri.getScheme()) || !"portal.example".equals(uri.getHost());
            }

            // Older WebView builds call this string overload instead, so it applies the same host
            // rule.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return !"https".equals(uri.getScheme()) || !"portal.example".equals(uri.getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page scripts may now receive events, so the current device and player state are
                // sent at once.
                pageReady = true;
                syncPlayerState();
            }
        });
        // The page reaches Bridge under this name; onDestroy removes it under the same name.
        web.addJavascriptInterface(new Bridge(), "BramelorNative");
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Pads the root so the page and video avoid display cutouts and, on touch devices, the
        // navigation bar. The top takes only the cutout because the status bar is hidden.
        // Picture-in-picture uses no padding at all.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (pipActive) {
                view.setPadding(0, 0, 0, 0);
                return insets;
            }
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                // Measures navigation bars while ignoring their visibility, so the padding stays
                // the same when the bars are swiped in and out.
                Insets bars = tv ? Insets.NONE
                        : insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                left = Math.max(cutout.left, bars.left);
                top = cutout.top;
                right = Math.max(cutout.right, bars.right);
                bottom = Math.max(cutout.bottom, bars.bottom);
            } else {
                // Before Android 11, stable insets stand in for the navigation bar, and from
                // Android 9 the cutout's safe insets are merged in the same way.
                left = tv ? 0 : insets.getStableInsetLeft();
                top = 0;
                right = tv ? 0 : insets.getStableInsetRight();
                bottom = tv ? 0 : insets.getStableInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = cutout.getSafeInsetTop();
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
            view.setPadding(left, top, right, bottom);
            return insets;
        });
        root.requestApplyInsets();

        // Forwards each update state from the updater to the page as an "update" event.
        updater = new AppUpdater(this, updateState -> dispatch("update", updateState));
        mediaSession = new MediaSession(this, "Bramelor");
        // Media transport controls use the same paths as the remote: skip next and previous become
        // ChannelUp and ChannelDown key events for the page to handle.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { setPlaying(true); }
            @Override public void onPause() { setPlaying(false); }
            @Override public void onSkipToNext() { dispatch("key", "ChannelUp"); }
            @Override public void onSkipToPrevious() { dispatch("key", "ChannelDown"); }
        });

        // The page is assembled from bundled assets with the style, script and logo inlined
        try {
            StringBuilder html = new StringBuilder();
            BufferedReader htmlReader = new BufferedReader(
                    new InputStreamReader(getAssets().open("index.html"), StandardCharsets.UTF_8));
            for (String line; (line = htmlReader.readLine()) != null;) {
                html.append(line).append('\n');
            }
            htmlReader.close();
            String css = readAsset("app.css");
            String script = readAsset("app.js");
            ByteArrayOutputStream iconBuffer = new ByteArrayOutputStream();
            try (InputStream iconInput = getAssets().open("brand-logo.png")) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = iconInput.read(chunk)) != -1) {
                    iconBuffer.write(chunk, 0, read);
                }
            }
            // The logo is inlined as a base64 data URI, so the page needs no request to show it.
            String icon = "data:image/png;base64," + Base64.encodeToString(iconBuffer.toByteArray(), Base64.NO_WRAP);
            // The base URL gives the inline page that https origin, which the navigation rule
            // above accepts. The version and logo placeholders are replaced before the style and
            // script are inserted, so placeholders inside app.css or app.js stay unreplaced.
            web.loadDataWithBaseURL("https://portal.example/",
                    html.toString()
                            .replace("__APP_VERSION__", BuildConfig.VERSION_NAME)
                            .replace("__BRAND_LOGO__", icon)
                            .replace("/* BUNDLED_STYLE */", css)
                            .replace("/* BUNDLED_SCRIPT */", script),
                    "text/html", "UTF-8", null);
        } catch (Exception exception) {
            // A missing or unreadable asset is fatal: onCreate fails with this exception.
            throw new IllegalStateException("The app interface could not be loaded", exception);
        }
        immerse();
    }

    /**
     * Reads an asset line by line and joins the lines with '\n', so line endings become '\n' and
     * the result always ends with one.
     */
    private String readAsset(String name) throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(name), StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (String line; (line = reader.readLine()) != null;) {
            output.append(line).append('\n');
        }
        reader.close();
        return output.toString();
    }

    /**
     * Hides the status bar on every device and the navigation bar only on TV. It uses the legacy
     * flags, plus the insets controller from Android 11, and lets a swipe show the bars briefly.
     */
    private void immerse() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (tv) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                if (tv) {
                    controller.hide(WindowInsets.Type.navigationBars());
                } else {
                    controller.show(WindowInsets.Type.navigationBars());
                }
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        // Immersive mode is reapplied each time the window regains focus, since the system bars
        // can come back while focus is elsewhere.
        super.onWindowFocusChanged(focus);
        if (focus) {
            immerse();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Waits 150 ms so the new layout has settled before the page is told to lay itself out
        // again, and so before it reports new bounds.
        handler.postDelayed(() -> dispatch("layout", ""), 150);
    }

    /**
     * Does nothing if a player already exists. Cross-protocol redirects are refused, so a stream
     * redirected between http and https fails and goes through the retry path in onPlayerError.
     */
    private void createPlayer() {
        if (player != null) {
            return;
        }
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent("Bramelor/" + BuildConfig.VERSION_NAME + " Android")
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000)
                .setAllowCrossProtocolRedirects(false);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource))
                .build();
        // Passing true makes the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses playback when the audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        picture.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    dispatch("status", "Tuning in…");
                }
                if (state == Player.STATE_READY) {
                    // Reaching READY ends an error streak, so the next failure starts the backoff
                    // again at 1.5 s.
                    retries = 0;
                    dispatch("status", shouldPlay ? "On air" : "Paused");
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                // The screen stays on only while video is actually playing; the flag is cleared
                // first and set again only when playing.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (playing) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                dispatch("playing", playing ? "true" : "false");
                updateMediaState(playing);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                dispatch("status", "Connection interrupted. Reconnecting…");
                handler.removeCallbacks(retry);
                // The delay grows by 1.5 s per consecutive error and is capped at 15 s: 1.5 s, 3
                // s, 4.5 s, and from the tenth error on, 15 s. Removing the pending callback first
                // keeps a single retry scheduled.
                handler.postDelayed(retry, Math.min(15_000L, 1_500L * (++retries)));
            }
        });
        // Retunes the channel kept from before onStop, because the new player starts empty.
        if (!channel.isEmpty()) {
            tune(channel);
        }
    }

    /**
     * Accepts only slugs of 1 to 80 lowercase letters, digits or hyphens: "news-1" passes, while
     * "News" or an empty string is ignored and the previous channel stays. The channel is stored
     * even with no player, so createPlayer can tune it later. The HLS playlist URL is built from
     * the slug.
     */
    private void tune(String nextChannel) {
        if (!nextChannel.matches("[a-z0-9-]{1,80}")) {
            return;
        }
        channel = nextChannel;
        retries = 0;
        handler.removeCallbacks(retry);
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
        if (player == null) {
            return;
        }
        player.setMediaItem(MediaItem.fromUri("https://portal.example/iptv/" + nextChannel + "/index.m3u8"));
        player.prepare();
        player.setPlayWhenReady(shouldPlay);
    }

    /**
     * JSONObject.quote turns both strings into JavaScript string literals. Events sent before the
     * page is ready are dropped, not queued, and nothing is called if the page defines no
     * bramelorEvent.
     */
    private void dispatch(String type, String value) {
        if (web != null && pageReady) {
            web.evaluateJavascript(
                    "window.bramelorEvent && window.bramelorEvent("
                            + JSONObject.quote(type) + ","
                            + JSONObject.quote(value) + ")",
                    null);
        }
    }

    /**
     * Sends the device kind every time, and sends playing and status only once a channel is tuned,
     * so a page that loads late still learns the current state.
     */
    private void syncPlayerState() {
        dispatch("device", tv ? "tv" : "touch");
        if (player != null && !channel.isEmpty()) {
            dispatch("playing", player.isPlaying() ? "true" : "false");
            if (player.getPlaybackState() == Player.STATE_READY) {
                dispatch("status", shouldPlay ? "On air" : "Paused");
            }
        }
    }

    private void setPlaying(boolean playing) {
        shouldPlay = playing;
        if (player != null) {
            if (playing) {
                // Resuming jumps to the default position, so a paused live stream rejoins the live
                // edge instead of playing the stale buffered point.
                player.seekToDefaultPosition();
            }
            player.setPlayWhenReady(playing);
        }
        dispatch("status", playing ? "On air" : "Paused");
    }

    private void updateMediaState(boolean playing) {
        if (mediaSession == null) return;
        // The position is always 0 and the speed 1 or 0. The listed actions tell the system which
        // media controls to offer.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        0L, playing ? 1f : 0f)
                .build());
    }

    private boolean supportsPip() {
        // Picture-in-picture is never offered on TV, and on other devices needs Android 8 or later
        // plus the system feature.
        return !tv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void enterPip() {
        if (!supportsPip() || player == null || channel.isEmpty() || !pictureVisible
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            VideoSize video = player.getVideoSize();
            // The aspect ratio comes from the decoded size and the pixel aspect ratio, or 4:3
            // before any size is known. For example, 1920x1080 with square pixels gives 1.778,
            // sent as 1778/1000. Clamping to 0.5–2.0 keeps the ratio within the range the platform
            // accepts, so a 2.39 ratio becomes 2.0.
            float ratio = video.height > 0
                    ? video.width * video.pixelWidthHeightRatio / video.height
                    : 4f / 3f;
            ratio = Math.max(0.5f, Math.min(2f, ratio));
            // Set before the request, because onPause can run while the transition is under way.
            pipRequested = true;
            boolean entered = enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(Math.round(ratio * 1000), 1000))
                    .build());
            if (!entered) {
                pipRequested = false;
            }
        } catch (Exception error) {
            pipRequested = false;
            dispatch("notice", "Picture-in-picture is not available on this device.");
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (fullScreen && pictureVisible && player != null && player.isPlaying()
                && (updater == null || !updater.isBusy())) {
            enterPip();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        pipActive = active;
        pipRequested = false;
        // In picture-in-picture the page is hidden and the video fills the window without rounded
        // corners. On return, the page is shown again, and after 150 ms it gets a "layout" event
        // so it can report new bounds through Bridge.bounds; until then the video stays full size.
        if (active) {
            web.setVisibility(View.GONE);
            root.setPadding(0, 0, 0, 0);
            picture.setClipToOutline(false);
            picture.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            picture.setVisibility(View.VISIBLE);
        } else {
            web.setVisibility(View.VISIBLE);
            picture.setClipToOutline(true);
            root.requestApplyInsets();
            handler.postDelayed(() -> {
                dispatch("layout", "");
                immerse();
            }, 150);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        createPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(shouldPlay);
        }
        if (web != null) {
            web.onResume();
            // The page is told it has been resumed; dispatch drops this event if the page is not
            // ready yet.
            dispatch("resume", "");
        }
        if (updater != null) {
            updater.resumed();
        }
        immerse();
    }

    @Override
    protected void onPause() {
        // Playback and the page keep running while in, or entering, picture-in-picture.
        if (player != null && !pipActive && !pipRequested) {
            player.pause();
        }
        if (web != null && !pipActive && !pipRequested) {
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        handler.removeCallbacks(retry);
        if (player != null) {
            picture.setPlayer(null);
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post, including delayed layout events and the delayed
        // update check, before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (updater != null) {
            updater.close();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (web != null) {
            web.removeJavascriptInterface("BramelorNative");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        dispatch("key", "Back");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String key;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: key = "Enter"; break;
            case KeyEvent.KEYCODE_MENU: key = "Menu"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "PlayPause"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_CHANNEL_UP: key = "ChannelUp"; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: key = "ChannelDown"; break;
            case KeyEvent.KEYCODE_PROG_RED: key = "r"; break;
            case KeyEvent.KEYCODE_PROG_GREEN: key = "g"; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: key = "y"; break;
            case KeyEvent.KEYCODE_PROG_BLUE: key = "b"; break;
            default:
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
                    key = String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_0);
                } else {
                    key = null;
                }
        }
        if (key == null || !pageReady) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dispatch("key", key);
        }
        return true;
    }

    /**
     * Page scripts call these methods off the main thread, so each one that touches views, the
     * player or activity state posts to the handler; isTv and canPip return their values directly.
     */
    public final class Bridge {
        @JavascriptInterface
        public void ready() {
            handler.post(() -> {
                pageReady = true;
                syncPlayerState();
                // Two seconds after the page is ready, an update check runs that the user did not
                // ask for (false); checkUpdates passes true for a check the user asked for.
                handler.postDelayed(() -> {
                    if (updater != null) {
                        updater.check(false);
                    }
                }, 2_000);
            });
        }

        @JavascriptInterface
        public boolean isTv() {
            return tv;
        }

        @JavascriptInterface
        public boolean canPip() {
            return supportsPip();
        }

        @JavascriptInterface
        public void pip() {
            handler.post(MainActivity.this::enterPip);
        }

        @JavascriptInterface
        public void checkUpdates() {
            handler.post(() -> updater.check(true));
        }

        @JavascriptInterface
        public void openDiscord() {
            // Opens the invite link in any app that can view it; if no app can, a dialog shows the
            // address to visit on another device instead.
            handler.post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/INVITE_CODE")));
                } catch (ActivityNotFoundException exception) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Join the Bramelor Discord")
                            .setMessage("Visit discord.gg/INVITE_CODE on your phone or computer to join the conversation.")
                            .setPositiveButton("Back to the telly", null)
                            .show();
                }
            });
        }

        @JavascriptInterface
        public void setFullscreen(boolean fullscreen) {
            // Read only by onUserLeaveHint, to decide whether leaving the app should start
            // picture-in-picture.
            handler.post(() -> fullScreen = fullscreen);
        }

        @JavascriptInterface
        public void metadata(String artist, String title) {
            handler.post(() -> {
                if (mediaSession != null) {
                    // The title is cut to 300 characters and the artist to 100 before they reach
                    // the media session.
                    MediaMetadata metadata = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE,
                                    title.substring(0, Math.min(300, title.length())))
                            .putString(MediaMetadata.METADATA_KEY_ARTIST,
                                    artist.substring(0, Math.min(100, artist.length())))
                            .build();
                    mediaSession.setMetadata(metadata);
                }
            });
        }

        @JavascriptInterface
        public void portrait() {
            handler.post(() -> {
                if (!tv) {
                    // The choice is saved, so the next onCreate restores portrait.
                    getPreferences(MODE_PRIVATE).edit()
                            .putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).apply();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
        }

        @JavascriptInterface
        public void play(String nextChannel) {
            handler.post(() -> {
                // Choosing a channel always means play, even if playback was paused before.
                shouldPlay = true;
                tune(nextChannel);
            });
        }

        @JavascriptInterface
        public void togglePause() {
            handler.post(() -> {
                if (player != null) {
                    // Flips the stored intent rather than reading the player, and does nothing
                    // while no player exists.
                    setPlaying(!shouldPlay);
                }
            });
        }

        @JavascriptInterface
        public void live() {
            // Returns to the live edge and plays, even after an earlier pause.
            handler.post(() -> {
                shouldPlay = true;
                if (player != null) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    player.play();
                }
            });
        }

        @JavascriptInterface
        public void bounds(float left, float top, float width, float height, boolean visible) {
            // Arguments are fractions of the page size. For example, on a 1080x1920 page, left
            // 0.1, top 0.05, width 0.8 and height 0.25 give an 864x480 view at margins 108 and 96.
            // Width and height are capped at 1 and kept to at least 1 px, while left and top are
            // not clamped. Visibility is recorded even in picture-in-picture, but the layout there
            // is left alone.
            handler.post(() -> {
                pictureVisible = visible;
                if (pipActive) return;
                if (Float.isNaN(left) || Float.isNaN(top) || Float.isNaN(width) || Float.isNaN(height)
                        || Float.isInfinite(left) || Float.isInfinite(top) || Float.isInfinite(width) || Float.isInfinite(height)) {
                    return;
                }
                int pageWidth = web.getWidth();
                int pageHeight = web.getHeight();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Math.max(1, Math.round(pageWidth * Math.min(1f, width))),
                        Math.max(1, Math.round(pageHeight * Math.min(1f, height))));
                params.leftMargin = Math.round(pageWidth * left);
                params.topMargin = Math.round(pageHeight * top);
                picture.setLayoutParams(params);
                picture.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            });
        }

        @JavascriptInterface
        public void rotate() {
            handler.post(() -> {
                if (tv) return;
                // Landscape switches to portrait; anything else switches to sensor landscape, so
                // either landscape direction works. The choice is saved for the next launch.
                int requested = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                getPreferences(MODE_PRIVATE).edit().putInt("orientation", requested).apply();
                setRequestedOrientation(requested);
            });
        }

        @JavascriptInterface
        public void exit() {
            // Closes the activity; Back only reaches this path when the page calls exit.
            handler.post(MainActivity.this::finish);
        }
    }
}

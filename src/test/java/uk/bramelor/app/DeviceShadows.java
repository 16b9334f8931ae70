package uk.bramelor.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The device's part under Robolectric, named in robolectric.properties. */
public final class DeviceShadows {
    /** Keeps every script that the app evaluates, and gives the page its laid-out size. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Keeps what the app gives its media session; MediaController reads nothing back here. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        public MediaMetadata metadata;
        public PlaybackState state;
        public boolean active;
        public MediaSession.Callback callback;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }

        @Implementation
        protected void setPlaybackState(PlaybackState state) { this.state = state; }

        @Implementation
        protected void setActive(boolean active) { this.active = active; }

        @Implementation
        protected void setCallback(MediaSession.Callback callback) { this.callback = callback; }
    }

    /** Lets the package parser read an archive with pread, which Robolectric supports. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Signers set by a test, or else those that the package parser found. */
    @Implements(SigningInfo.class)
    public static class Signing extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            Object details = ReflectionHelpers.getField(real, "mSigningDetails");
            return set != null || details == null ? set : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
        }
    }
}

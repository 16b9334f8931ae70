/*
 * Static helpers that build picture-in-picture parameters and ask MainActivity to enter that mode,
 * returning the platform's boolean result.
 */
package uk.bramelor.app;

import android.app.PictureInPictureParams;

public final class PictureInPictureApi {
    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void noOperation() {}

    public static boolean enterPictureInPicture(MainActivity activity,
                                                PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}

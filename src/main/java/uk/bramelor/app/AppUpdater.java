/*
 * Checks a remote JSON manifest for a newer build of this package, offers it in a dialog,
 * downloads and verifies the APK, and hands it to the system package installer. Network and file
 * work run on one background executor, and results are posted back to the main looper, where the
 * flags and dialogs are handled. The busy flag keeps checks and downloads from overlapping.
 * awaitingPermission is saved in the activity preferences, so a verified APK is kept across a
 * restart while the user grants install permission. resumed() retries the install, and close()
 * stops running work.
 */
package uk.bramelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Receives "current" when no newer build is offered, or the manifest's JSON text when one is.
     */
    interface StateListener { void accept(String state); }

    private static final String MANIFEST_URL = "https://vendor.example/app-update.json";

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final StateListener onState;
    /**
     * cancelled is written on the main thread by the Cancel button or close(), and read by the
     * download loop on the worker thread.
     */
    private volatile boolean busy;
    private volatile boolean cancelled;
    /**
     * checking tells a running check apart from a running download. closed is set once by close()
     * and never cleared.
     */
    private boolean checking, showCheckResult, closed;
    /**
     * Both flags keep isBusy() true while the user is away in the settings screen or the package
     * installer.
     */
    private boolean awaitingPermission, installerOpen;
    /**
     * Only ever points at the verified bramelor-update.apk, never at the scratch download.
     */
    private File pendingApk;

    AppUpdater(Activity activity, StateListener onState) {
        this.activity = activity;
        this.onState = onState;
        // Restores the permission wait after a restart. If the retained APK is gone, the flag is
        // dropped for this instance, so install() has nothing to open.
        awaitingPermission = activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("updateAwaitingPermission", false);
        if (awaitingPermission) {
            File retained = new File(activity.getFilesDir(), "updates/bramelor-update.apk");
            if (retained.isFile()) pendingApk = retained;
            else awaitingPermission = false;
        }
    }

    /**
     * Stays true through the whole update flow, including the time the user spends outside the
     * app.
     */
    boolean isBusy() { return busy || awaitingPermission || installerOpen; }

    /**
     * Posted callbacks can run after the activity finishes or close() is called, so every UI step
     * checks this first.
     */
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    // Only HTTPS requests to the update host are made, and redirects are not followed.
    private HttpURLConnection connection(String address) throws Exception {
        URL url = new URL(address);
        // Applies to the manifest address and the APK address alike. An APK address on any other
        // host fails here before any byte is read.
        if (!"https".equals(url.getProtocol()) || !"vendor.example".equals(url.getHost())) {
            throw new Exception("Unexpected update address");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Bramelor/" + BuildConfig.VERSION_NAME);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // getResponseCode sends the request. Any status other than 200, including a 3xx redirect
        // that is not followed, is thrown as a failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("The update server is unavailable");
        }
        return connection;
    }

    /**
     * A second call while a check runs only widens showCheckResult, so a silent background check
     * becomes visible when the user asks. A call during a download is ignored.
     */
    void check(boolean presentResult) {
        if (closed) return;
        if (busy) {
            if (checking) showCheckResult |= presentResult;
            return;
        }
        busy = true;
        checking = true;
        showCheckResult = presentResult;
        worker.execute(() -> {
            try {
                HttpURLConnection connection = connection(MANIFEST_URL);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = input.read(buffer)) != -1) {
                        // The manifest is capped at 64 KiB. After 61440 bytes, a 4096-byte chunk
                        // reaches exactly 65536 and is accepted; any further byte throws.
                        if (bytes.size() + n > 65536) throw new Exception("Invalid update information");
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                JSONObject manifest = new JSONObject(bytes.toString("UTF-8"));
                // getString and getInt throw when a key is missing, and that failure lands in the
                // catch below like any other.
                if (!BuildConfig.APPLICATION_ID.equals(manifest.getString("packageName"))
                        || manifest.getInt("versionCode") < 1) {
                    throw new Exception("Invalid update information");
                }
                // With VERSION_CODE 3, a manifest versionCode of 4 is offered as an update, while
                // 3 reports "current".
                boolean available = manifest.getInt("versionCode") > BuildConfig.VERSION_CODE;
                main.post(() -> {
                    // The flags are cleared before the alive() check, so an updater whose activity
                    // has finished is not left busy.
                    busy = false;
                    checking = false;
                    if (!alive()) return;
                    onState.accept(available ? manifest.toString() : "current");
                    // showCheckResult is read here, after the fetch, so a check(true) made during
                    // the fetch still shows the result.
                    if (showCheckResult) present(manifest, available);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false;
                    checking = false;
                    // Failures stay silent unless a result was requested. "Try again" restarts
                    // with a visible check.
                    if (!showCheckResult || !alive()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Couldn’t check for updates")
                            .setMessage("Check your connection and try again. Your installed app is ready to use.")
                            .setPositiveButton("Try again", (d, w) -> check(true))
                            .setNegativeButton("Later", null)
                            .show();
                });
            }
        });
    }

    private void present(JSONObject manifest, boolean available) {
        if (!available) {
            new AlertDialog.Builder(activity)
                    .setTitle("You’re up to date")
                    .setMessage("Bramelor " + BuildConfig.VERSION_NAME + " is the latest version.\n\nvendor.example")
                    .setPositiveButton("Back to the telly", null)
                    .show();
            return;
        }
        // At most 20 change entries are listed, so a long manifest cannot produce an oversized
        // dialog.
        JSONArray changes = manifest.optJSONArray("changes");
        StringBuilder message = new StringBuilder("What’s new\n\n");
        if (changes != null) {
            for (int i = 0; i < Math.min(changes.length(), 20); i++) {
                message.append("• ").append(changes.optString(i)).append("\n\n");
            }
        }
        message.append("The download will be checked before Android asks you to confirm the update.");
        new AlertDialog.Builder(activity)
                .setTitle("Bramelor " + manifest.optString("versionName") + " is ready")
                .setMessage(message)
                .setPositiveButton("Update", (d, w) -> download(manifest))
                .setNegativeButton("Later", null)
                .show();
    }

    private void download(JSONObject manifest) {
        // busy is checked again because the Update button may be pressed after another check or
        // download has started.
        if (busy || closed) return;
        cancelled = false;
        busy = true;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels for the current screen density.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView status = new TextView(activity);
        status.setText("Connecting to vendor.example…");
        layout.addView(status);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        // Cancel only sets the flag, and the loop notices it at the next chunk. Because the dialog
        // is not cancelable, Back cannot hide it without cancelling.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Updating Bramelor")
                .setView(layout)
                .setNegativeButton("Cancel", (d, w) -> cancelled = true)
                .setCancelable(false)
                .create();
        dialog.show();

        worker.execute(() -> {
            File temp = null;
            try {
                String url = manifest.getString("url");
                String expected = manifest.getString("sha256");
                long expectedBytes = manifest.getLong("bytes");
                // The path must name a bramelor-*.apk file under /app-files, the hash must be 64
                // lowercase hex digits, and the size must be from 1000 bytes to 64 MiB.
                if (!new URL(url).getPath().matches("/app-files/bramelor-[a-zA-Z0-9.-]+\\.apk")
                        || !expected.matches("[a-f0-9]{64}")
                        || expectedBytes < 1000 || expectedBytes > 67108864) {
                    throw new Exception("Invalid update information");
                }
                File directory = new File(activity.getFilesDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) throw new Exception("Not enough storage");
                // The download goes to a scratch file. It becomes bramelor-update.apk only after
                // size, hash, package and signature checks pass, so the retained file is always a
                // verified one.
                temp = new File(directory, "download.part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = connection(url);
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[32768];
                    int n, percent = -1;
                    while ((n = input.read(buffer)) != -1) {
                        // Checked once per chunk. The InterruptedException reaches the catch,
                        // which deletes the scratch file and shows no error when cancelled.
                        if (cancelled || closed || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        total += n;
                        // Reading stops as soon as more bytes arrive than the manifest declared.
                        if (total > expectedBytes) throw new Exception("The download is incomplete");
                        digest.update(buffer, 0, n);
                        output.write(buffer, 0, n);
                        // With expectedBytes 2,000,000, the first 32768-byte chunk gives 1%. A
                        // post is made only when the whole percent changes, so at most about 101
                        // updates reach the UI.
                        int next = (int) (total * 100 / expectedBytes);
                        if (next != percent) {
                            main.post(() -> {
                                progress.setProgress(next);
                                status.setText("Downloading… " + next + "%");
                            });
                            percent = next;
                        }
                    }
                    // Flushes the file to storage before it is hashed against the manifest and
                    // renamed.
                    output.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                // b & 255 avoids sign extension, and the lowercase hex matches the format the
                // manifest hash was required to have.
                for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                // A short download fails here, because the loop only rejects downloads that run
                // too long.
                if (total != expectedBytes || !actual.toString().equals(expected)) {
                    throw new Exception("The download could not be verified");
                }
                if (cancelled || closed) throw new InterruptedException();
                // The package and signature checks run on the scratch file, before it is renamed.
                verifyPackage(temp, manifest.getInt("versionCode"));
                File finalFile = new File(directory, "bramelor-update.apk");
                // The old file is removed first, and the rename stays within the same directory.
                if (finalFile.exists() && !finalFile.delete()) throw new Exception("Couldn’t prepare the update");
                if (!temp.renameTo(finalFile)) throw new Exception("Couldn’t prepare the update");
                pendingApk = finalFile;
                main.post(() -> {
                    busy = false;
                    // After onDestroy the activity's windows are gone, the dialog's with them
                    if (!activity.isDestroyed()) dialog.dismiss();
                    if (alive()) install();
                });
            } catch (Exception ignored) {
                // Only the scratch file is removed, so an earlier verified APK stays in place.
                if (temp != null) temp.delete();
                main.post(() -> {
                    busy = false;
                    if (!activity.isDestroyed()) dialog.dismiss();
                    // A user who cancelled, or an activity that is gone, gets no error dialog.
                    if (!alive() || cancelled) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("The update wasn’t installed")
                            .setMessage("The download could not be completed and verified. Please try again when your connection is ready.")
                            .setPositiveButton("Try again", (d, w) -> download(manifest))
                            .setNegativeButton("Later", null)
                            .show();
                });
            }
        });
    }

    // The update must be a newer build of this package signed by the same certificates as the installed app.
    private void verifyPackage(File apk, int expectedVersion) throws Exception {
        // From API 28 the signing certificates are read from signingInfo; older releases use the
        // signatures field.
        PackageManager packageManager = activity.getPackageManager();
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), signatureFlags);
        // getPackageArchiveInfo returns null for a file it cannot parse. The archive's version
        // must match the manifest's and be newer than the running build.
        if (packageInfo == null || !activity.getPackageName().equals(packageInfo.packageName)
                || packageInfo.versionCode != expectedVersion || expectedVersion <= BuildConfig.VERSION_CODE) {
            throw new Exception("Unexpected application update");
        }
        Signature[] update = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        // The signers are compared in order, one pair at a time, and both lists must be non-empty
        // and the same length.
        if (update == null || current == null || update.length != current.length || update.length == 0) {
            throw new Exception("Unrecognised update signature");
        }
        for (int i = 0; i < update.length; i++) {
            if (!Arrays.equals(update[i].toByteArray(), current[i].toByteArray())) {
                throw new Exception("Unrecognised update signature");
            }
        }
    }

    private void install() {
        // Returns without a message when there is no verified file, for example after it was
        // deleted.
        if (pendingApk == null || !pendingApk.isFile()) return;
        // From API 26 the user must allow this app to install packages. The flag is saved before
        // Settings opens, so resumed() can retry even after a restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Allow Bramelor updates")
                    .setMessage("Android needs your permission for Bramelor to open its downloaded updates. Enable ‘Allow from this source’, then return here.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        awaitingPermission = true;
                        activity.getPreferences(Activity.MODE_PRIVATE).edit()
                                .putBoolean("updateAwaitingPermission", true).apply();
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                        } catch (Exception unsupported) {
                            // Some devices have no such settings screen. The saved flag is cleared
                            // and manual steps are shown instead.
                            awaitingPermission = false;
                            activity.getPreferences(Activity.MODE_PRIVATE).edit()
                                    .remove("updateAwaitingPermission").apply();
                            new AlertDialog.Builder(activity)
                                    .setTitle("Allow app updates in Settings")
                                    .setMessage("On Fire TV, open Settings → My Fire TV → Developer Options → Install unknown apps, and allow Bramelor. Then return to Bramelor and choose Update again.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        try {
            // getUriForFile throws IllegalArgumentException when the file is outside the
            // provider's configured paths, which lands in the catch below.
            Uri apk = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The permission wait is cleared before launching, so a later resume does not reopen
            // the installer.
            installerOpen = true;
            awaitingPermission = false;
            activity.getPreferences(Activity.MODE_PRIVATE).edit().remove("updateAwaitingPermission").apply();
            activity.startActivity(intent);
        } catch (Exception unsupported) {
            installerOpen = false;
            new AlertDialog.Builder(activity)
                    .setTitle("Open the update")
                    .setMessage("This device could not open its package installer. You can download the same signed update from vendor.example/app.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Clears installerOpen each time the app comes back. If permission was awaited, install() is
     * retried after one second, but only when installs are now allowed.
     */
    void resumed() {
        installerOpen = false;
        if (awaitingPermission) main.postDelayed(() -> {
            if (alive() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls())) install();
        }, 1000);
    }

    void close() {
        // cancelled stops the download loop at its next chunk, and shutdownNow interrupts the
        // worker. Callbacks that are already posted still run, but alive() is false for them.
        closed = true;
        cancelled = true;
        worker.shutdownNow();
    }
}

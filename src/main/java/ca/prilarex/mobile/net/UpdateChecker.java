package ca.prilarex.mobile.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sideloaded update check.
 * <p>
 * The server publishes a small JSON manifest (see MANIFEST_URL). If its
 * versionCode is newer than this build's, prompt and download the APK via the
 * framework {@link DownloadManager}, then hand it to the package installer.
 * <p>
 * The manifest JSON looks like:
 * <pre>
 * { "versionCode": 7,
 *   "versionName": "0.3.0",
 *   "apkUrl": "https://.../downloads/prilarex-mobile-0.3.0.apk",
 *   "sha256": "hex-digest-of-the-apk",
 *   "notes": "Release notes shown in the update prompt" }
 * </pre>
 * The notes are shown in the update prompt. A missing "notes" field just falls
 * back to a generic message, so it stays optional.
 * versionCode is compared against the installed {@code PackageInfo}. The sha256
 * (hex) of the downloaded file is verified before install: a real downloaded
 * file is hashed on disk, and a content:// URI is hashed via a stream. On
 * mismatch the download is removed and never installed. A missing/blank sha256
 * skips verification.
 */
public final class UpdateChecker {

    /** Url of the manifest JSON, or empty to disable update checks. */
    public static final String MANIFEST_URL = System.getProperty("prilarex.manifestUrl", "https://updates.example/downloads/update.json");

    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String APK_FILE_NAME = "prilarex-update.apk";

    private UpdateChecker() { }

    /**
     * Fetch the manifest off the main thread and, if a newer build is
     * available, prompt to download it. A no-op when MANIFEST_URL is empty.
     *
     * @param userInitiated true when the user asked for the check (so failures
     *                      and "up to date" get a visible toast); false for a
     *                      silent check.
     */
    public static void checkAsync(final Activity activity, final boolean userInitiated) {
        if (activity == null || MANIFEST_URL.length() == 0) return;
        final Handler main = new Handler(Looper.getMainLooper());
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject manifest = new JSONObject(HttpFetcher.get(MANIFEST_URL));
                    int latest = manifest.optInt("versionCode", 0);
                    final String versionName = readString(manifest, "versionName");
                    final String apkUrl = readString(manifest, "apkUrl");
                    final String sha256 = readString(manifest, "sha256");
                    // Release notes shown verbatim in the update dialog.
                    final String notes = readString(manifest, "notes");

                    long current = installedVersionCode(activity);
                    if (latest > 0 && apkUrl.length() > 0 && latest > current) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                promptUpdate(activity, versionName, notes, apkUrl, sha256, userInitiated);
                            }
                        });
                    } else if (userInitiated) {
                        toastOnMain(main, activity, "You're on the latest version.");
                    }
                } catch (Exception e) {
                    if (userInitiated) {
                        toastOnMain(main, activity, "Update check failed. Try again later.");
                    }
                }
            }
        }, "prilarex-update-check");
        t.setDaemon(true);
        t.start();
    }

    private static void promptUpdate(final Activity activity, String versionName,
                                     String notes, final String apkUrl,
                                     final String sha256, final boolean userInitiated) {
        try {
            if (activity.isFinishing()) return;
            String title = (versionName.length() > 0)
                    ? ("Update available — " + versionName)
                    : "Update available";
            // Show the server's release notes verbatim; fall back to the
            // generic line only when the manifest carries none.
            String message = (notes.length() > 0)
                    ? notes
                    : "A newer version of the Prilarex app is ready to download.";
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            startDownload(activity, apkUrl, sha256, userInitiated);
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        } catch (Exception ignored) {
        }
    }

    private static void startDownload(final Activity activity, String apkUrl,
                                      final String sha256, final boolean userInitiated) {
        try {
            final Context appContext = activity.getApplicationContext();
            final DownloadManager dm =
                    (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;

            // Clear any stale APK from a previous update before downloading.
            try {
                File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File stale = new File(dir, APK_FILE_NAME);
                if (stale.isFile()) stale.delete();
            } catch (Exception ignored) { }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
            req.setTitle("Prilarex update");
            req.setDescription("Downloading the latest Prilarex app");
            req.setMimeType(APK_MIME);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(appContext,
                    Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME);
            final long downloadId = dm.enqueue(req);

            final BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        long id = (intent != null)
                                ? intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                                : -1L;
                        if (id != downloadId) return;
                        try {
                            appContext.unregisterReceiver(this);
                        } catch (Exception ignored) { }
                        DownloadManager m =
                                (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        if (m == null) return;
                        Uri localUri = m.getUriForDownloadedFile(id);
                        File localFile = downloadedFile(m, id);
                        if (localUri == null && localFile == null) return;
                        verifyAndInstall(appContext, m, id, localFile, localUri, sha256, userInitiated);
                    } catch (Exception ignored) {
                        // Never let an install hand-off crash the receiver.
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(onComplete, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(onComplete, filter);
            }

            Toast.makeText(appContext, "Downloading update…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            if (userInitiated) {
                try {
                    Toast.makeText(activity, "Could not start the download.",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) { }
            }
        }
    }

    /** Resolve the on-disk File behind a downloaded id, or null if it isn't a plain file URI. */
    private static File downloadedFile(DownloadManager dm, long downloadId) {
        Cursor c = null;
        try {
            c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String localUriStr = (col >= 0) ? c.getString(col) : null;
                if (localUriStr != null && localUriStr.length() > 0) {
                    Uri u = Uri.parse(localUriStr);
                    if ("file".equals(u.getScheme()) && u.getPath() != null) {
                        return new File(u.getPath());
                    }
                }
            }
        } catch (Exception ignored) {
            // Best effort — fall back to the content URI path.
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Verify the downloaded APK against the manifest sha256, then — only on
     * success — hand it to the package installer. Hashing runs off the main
     * thread. A blank expected hash skips verification.
     */
    private static void verifyAndInstall(final Context appContext,
                                         final DownloadManager dm,
                                         final long downloadId,
                                         final File localFile,
                                         final Uri localUri,
                                         final String sha256,
                                         final boolean userInitiated) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String expected = sha256;
                boolean verified = true;
                if (expected != null && expected.trim().length() > 0) {
                    String actual;
                    if (localFile != null) {
                        actual = sha256OfFile(localFile);
                    } else {
                        actual = sha256OfUri(appContext, localUri);
                    }
                    verified = (actual != null
                            && actual.equalsIgnoreCase(expected.trim()));
                }

                if (!verified) {
                    try {
                        dm.remove(downloadId);
                    } catch (Exception ignored) { }
                    if (userInitiated) {
                        toastOnAppMain(appContext, "Update download failed verification and was removed.");
                    }
                    return;
                }

                Uri installUri = null;
                if (localFile != null) {
                    try {
                        installUri = FileProvider.getUriForFile(appContext,
                                appContext.getPackageName() + ".fileprovider", localFile);
                    } catch (Exception ignored) { installUri = null; }
                }
                if (installUri == null) {
                    installUri = (localUri != null) ? localUri
                            : (localFile != null ? Uri.fromFile(localFile) : null);
                }
                if (installUri == null) return;
                try {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(installUri, APK_MIME);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(install);
                } catch (Exception ignored) {
                    // Installer handoff failed.
                }
            }
        }, "prilarex-update-verify");
        t.setDaemon(true);
        t.start();
    }

    /** sha256 (lowercase hex) of the file at {@code f}, or null on error. */
    private static String sha256OfFile(File f) {
        try {
            return sha256OfStream(new FileInputStream(f));
        } catch (Exception e) {
            return null;
        }
    }

    /** sha256 (lowercase hex) of the content at {@code uri}, or null on error. */
    private static String sha256OfUri(Context ctx, Uri uri) {
        if (uri == null) return null;
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            return sha256OfStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Stream the digest of {@code in} (closed by us), or null on error. */
    private static String sha256OfStream(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception ignored) { }
        }
    }

    private static void toastOnAppMain(final Context appContext, final String message) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) { }
            }
        });
    }

    private static long installedVersionCode(Activity activity) {
        try {
            PackageInfo info =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            // An unreadable version code never looks older than the manifest's.
            return Long.MAX_VALUE;
        }
    }

    private static void toastOnMain(Handler main, final Activity activity, final String message) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) { }
            }
        });
    }

    private static String readString(JSONObject object, String key) {
        if (object.isNull(key)) return "";
        return object.optString(key, "");
    }
}

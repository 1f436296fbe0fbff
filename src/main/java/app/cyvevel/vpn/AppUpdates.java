/*
 * Checks two mirrors for a newer build described by a small JSON document and offers it in a
 * dialog. If the user accepts, it downloads the APK in byte ranges into a temporary file, verifies
 * it and hands it to the system installer. Network and file work runs one task at a time on a
 * single worker thread, and results are posted back to the UI thread, where the flags, the pending
 * offer and the dialogs live. The activity must call resume and pause to allow or block dialogs,
 * destroy to stop the worker, and permissionResult when the unknown-sources settings screen
 * returns.
 */
package app.cyvevel.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.system.Os;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Request code for the unknown-sources settings screen; the activity is expected to match it
     * in its result callback and then call permissionResult.
     */
    static final int INSTALL_PERMISSION = 12;
    /**
     * Size of each ranged request; a 10485760-byte APK is fetched as 0-4194303, 4194304-8388607
     * and 8388608-10485759, the last part only 2 MiB.
     */
    private static final int PART_SIZE = 4 * 1024 * 1024;
    private static final int MAX_APK = 160 * 1024 * 1024;
    /**
     * Indexed by downloadOrigin, and switched with 1 - index, so the code relies on exactly two
     * entries.
     */
    private static final String[] DOWNLOAD_BASES = {
            "https://updates.example/downloads/",
            "https://mirror.updates.example/downloads/"
    };

    /**
     * bytes must equal the APK's exact length and sha256 is lowercase hex; parseRelease enforces
     * both formats.
     */
    final record Release(int code, String name, long bytes, String sha256) {}

    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Mirror index, read and written only on the worker thread; it persists between tasks, so
     * later requests start from the mirror that last answered.
     */
    private int downloadOrigin;
    /**
     * checking and downloading are UI-thread flags that stop overlapping tasks; each is cleared
     * only in its task's posted callback.
     */
    private boolean checking;
    private boolean downloading;
    private boolean resumed;
    /**
     * A found release waits here until the activity is resumed; showOffer clears it, so a
     * dismissed offer returns only after another check.
     */
    private Release offer;
    private AlertDialog prompt;
    /**
     * Set before opening the settings screen and consumed by permissionResult, so install resumes
     * only after a request made here.
     */
    private boolean installAfterPermission;

    AppUpdates(Activity activity) {
        this.activity = activity;
    }

    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Without interactive, a check is silent unless a newer release is found; any exception,
     * including failure to read the installed version, becomes the failure message.
     */
    void check(boolean interactive) {
        if (checking || downloading) return;
        checking = true;
        worker.execute(() -> {
            Release found = null;
            String message = null;
            try {
                found = fetchRelease();
                // Equal version codes count as up to date; only a strictly higher code is offered.
                if (found.code() <= versionCode(installed(0))) {
                    message = "Установлена последняя версия";
                    found = null;
                }
            } catch (Exception e) {
                message = "Не удалось проверить обновления";
            }
            Release result = found;
            String status = message;
            activity.runOnUiThread(() -> {
                // The flag is reset before the alive test so a finishing activity cannot leave
                // later checks blocked.
                checking = false;
                if (!alive()) return;
                if (result != null) {
                    offer = result;
                    showOffer();
                } else if (interactive) {
                    toast(status);
                }
            });
        });
    }

    /**
     * Shows an offer that arrived while the activity was paused.
     */
    void resume() {
        resumed = true;
        showOffer();
    }

    void pause() {
        resumed = false;
    }

    void destroy() {
        // Interrupts a running task; the download loops poll the interrupt flag and stop at the
        // next read.
        worker.shutdownNow();
    }

    private void showOffer() {
        if (!resumed || !alive() || offer == null || prompt != null) return;
        Release release = offer;
        offer = null;
        // Rounds up to whole MiB: 10485761 bytes gives 11534336 / 1048576 = 11, and exactly
        // 10485760 gives 10.
        long megabytes = (release.bytes() + 1024L * 1024L - 1) / (1024L * 1024L);
        prompt = new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage("Aurora " + release.name() + " · " + megabytes + " МиБ")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать", (dialog, which) -> download(release))
                .create();
        // Clearing prompt on dismiss lets the next showOffer build a new dialog; while one is
        // open, new offers wait.
        prompt.setOnDismissListener(dialog -> prompt = null);
        prompt.show();
    }

    static Release parseRelease(String payload) throws Exception {
        JSONObject json = new JSONObject(payload);
        int code = json.getInt("version_code");
        String name = json.getString("version_name");
        String sha256 = json.getString("sha256");
        long bytes = json.getLong("size");
        // The name must be three dot-separated groups of one to four digits, such as 2.10.3,
        // because it also becomes part of the APK file name; the hash must be lowercase, matching
        // the lowercase hex that matches builds.
        if (code <= 0 || !name.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                || !sha256.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > MAX_APK) {
            throw new IOException("Invalid release metadata");
        }
        return new Release(code, name, bytes, sha256);
    }

    private static HttpsURLConnection open(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(25_000);
        // Redirects are not followed, so a 3xx answer fails the status checks; identity encoding
        // keeps Content-Length and Content-Range in raw file bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private Release fetchRelease() throws Exception {
        int start = downloadOrigin;
        try {
            return fetchRelease(start);
        } catch (Exception first) {
            // On failure the other mirror is tried; its exception propagates if it also fails, and
            // the origin changes only when it succeeds.
            int fallback = 1 - start;
            Release release = fetchRelease(fallback);
            downloadOrigin = fallback;
            return release;
        }
    }

    private static Release fetchRelease(int origin) throws Exception {
        HttpsURLConnection connection = open(DOWNLOAD_BASES[origin] + "android-update.json");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Metadata unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                // One byte beyond the 4096 limit: a body of exactly 4096 bytes is accepted, while
                // a larger one fills the buffer and is rejected without reading the rest.
                byte[] buffer = new byte[4097];
                int total = 0;
                while (total < buffer.length) {
                    int read = input.read(buffer, total, buffer.length - total);
                    if (read < 0) break;
                    total += read;
                }
                if (total > 4096) throw new IOException("Metadata too large");
                return parseRelease(new String(buffer, 0, total, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private void download(Release release) {
        if (downloading) return;
        downloading = true;
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Загрузка обновления");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // The dialog cannot be dismissed with Back; the Cancel button only sets the flag that both
        // download loops poll.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена",
                (dialog, which) -> cancelled.set(true));
        progress.show();
        worker.execute(() -> {
            boolean ready = false;
            try {
                downloadVerified(release, cancelled,
                        percent -> activity.runOnUiThread(() -> {
                            if (alive()) progress.setProgress(percent);
                        }));
                ready = true;
            } catch (Exception ignored) {
            }
            boolean result = ready;
            activity.runOnUiThread(() -> {
                downloading = false;
                if (!alive()) return;
                progress.dismiss();
                // A cancelled download shows no message.
                if (cancelled.get()) return;
                // If the activity was paused, the user is sent back to check; the repeated
                // download then finds the verified file and goes straight to askInstall.
                if (result && resumed) askInstall();
                else if (result) toast("Обновление скачано. Откройте «Проверить обновления».");
                else toast("Обновление не скачалось или не прошло проверку. Попробуйте ещё раз.");
            });
        });
    }

    private void downloadVerified(Release release, AtomicBoolean cancelled,
                                  IntConsumer progress) throws Exception {
        File directory = UpdateApkProvider.directory(activity);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create update directory");
        }
        File target = UpdateApkProvider.verifiedFile(activity);
        // A file that already passes every check is reused and nothing is downloaded.
        if (matches(target, release)) return;

        // Created in the same directory as the target so the later rename stays on one file
        // system.
        File temporary = File.createTempFile("download-", ".apk", directory);
        try {
            try (RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                long position = 0;
                while (position < release.bytes()) {
                    // last is inclusive, matching the HTTP Range syntax, so the next part starts
                    // at last + 1.
                    long last = Math.min(position + PART_SIZE, release.bytes()) - 1;
                    // Up to three attempts per part, switching mirrors after each failure.
                    for (int attempt = 1; ; attempt++) {
                        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                            throw new IOException("Cancelled");
                        }
                        try {
                            downloadPart(downloadOrigin, release, position, last, output, cancelled);
                            break;
                        } catch (IOException failure) {
                            // Cancellation is never retried; the mirror switch persists into later
                            // parts and later checks.
                            if (attempt == 3 || cancelled.get()) throw failure;
                            downloadOrigin = 1 - downloadOrigin;
                        }
                    }
                    position = last + 1;
                    // Integer percent after each part: 4194304 of 10485760 bytes gives 40.
                    progress.accept((int) (position * 100 / release.bytes()));
                }
            }
            // Parts are checked only for length and range, so the whole file is hashed and
            // inspected before it replaces the target.
            if (cancelled.get() || !matches(temporary, release)) {
                throw new IOException("APK verification failed");
            }
            // rename replaces an existing target in one step, so verifiedFile never holds a
            // half-written APK.
            Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
        } finally {
            // After a successful rename the temporary path no longer exists; after any failure
            // this removes the partial file.
            temporary.delete();
        }
    }

    private static void downloadPart(int origin, Release release, long first, long last,
                                     RandomAccessFile output, AtomicBoolean cancelled) throws IOException {
        HttpsURLConnection connection = open(DOWNLOAD_BASES[origin]
                + "aurora-vpn-" + release.name() + ".apk");
        connection.setRequestProperty("Range", "bytes=" + first + "-" + last);
        try {
            long expected = last - first + 1;
            String expectedRange = "bytes " + first + "-" + last + "/" + release.bytes();
            // Only a 206 answer whose Content-Range names exactly this span and the full release
            // size, and whose length equals the span, is accepted.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_PARTIAL
                    || !expectedRange.equals(connection.getHeaderField("Content-Range"))
                    || connection.getContentLengthLong() != expected) {
                throw new IOException("Invalid APK range");
            }
            // Seeking to the part's offset means a retry overwrites the same region instead of
            // appending.
            output.seek(first);
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long remaining = expected;
                while (remaining > 0) {
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Cancelled");
                    }
                    // Reads are capped at the bytes still expected, so nothing beyond the
                    // requested range reaches the file.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) throw new IOException("Incomplete APK range");
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Cheap length check first, then the SHA-256 hash, then the package metadata of the archive
     * against both the release and the installed app.
     */
    private boolean matches(File apk, Release release) throws Exception {
        if (!apk.isFile() || apk.length() != release.bytes()) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Two lowercase hex digits per byte: 0xA3 gives a then 3.
            actual.append(Character.forDigit((value & 0xFF) >>> 4, 16));
            actual.append(Character.forDigit(value & 0x0F, 16));
        }
        // Compares the String with the StringBuilder character by character.
        if (!release.sha256().contentEquals(actual)) return false;

        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = installed(flags);
        PackageInfo archive = activity.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // The archive must be this package, carry exactly the advertised version code and name, be
        // newer than the installed build and share its signer.
        return archive != null
                && activity.getPackageName().equals(archive.packageName)
                && versionCode(archive) == release.code()
                && release.name().equals(archive.versionName)
                && versionCode(archive) > versionCode(current)
                && sameSigner(current, archive);
    }

    private static boolean sameSigner(PackageInfo first, PackageInfo second) {
        final Signature[] left;
        final Signature[] right;
        if (Build.VERSION.SDK_INT >= 28) {
            if (first.signingInfo == null || second.signingInfo == null) return false;
            left = first.signingInfo.getApkContentsSigners();
            right = second.signingInfo.getApkContentsSigners();
        } else {
            left = first.signatures;
            right = second.signatures;
        }
        // The installed app must have exactly one signer, and the archive's signer array must
        // equal it element by element.
        return left != null && left.length == 1 && Arrays.equals(left, right);
    }

    private PackageInfo installed(int flags) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
    }

    private static long versionCode(PackageInfo info) {
        // The long version code exists only from API 28; older releases have only the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private void askInstall() {
        new AlertDialog.Builder(activity)
                .setTitle("Обновление готово")
                .setMessage("Android попросит подтвердить установку.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Установить", (dialog, which) -> install())
                .show();
    }

    private void install() {
        try {
            // Without permission, the settings screen is opened and the install resumes in
            // permissionResult.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                installAfterPermission = true;
                Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(permission, INSTALL_PERMISSION);
                return;
            }
            // The verified file is checked again because it may have been removed since the
            // download finished.
            if (!UpdateApkProvider.verifiedFile(activity).isFile()) {
                throw new IOException("Update removed");
            }
            Uri uri = UpdateApkProvider.uri(activity);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, UpdateApkProvider.MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The same URI is also set as clip data alongside the read-grant flag.
            install.setClipData(ClipData.newRawUri("Aurora APK", uri));
            activity.startActivity(install);
        } catch (Exception e) {
            installAfterPermission = false;
            toast("Android не открыл установку обновления");
        }
    }

    void permissionResult() {
        // The flag is consumed first, so repeated calls or unrelated returns do nothing.
        if (!installAfterPermission) return;
        installAfterPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            install();
        } else {
            toast("Разрешите установку обновлений для Aurora в настройках Android");
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}

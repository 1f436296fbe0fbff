/*
 * Keeps a managed-access session as JSON in an AES-GCM encrypted file whose key lives in the
 * Android Keystore, and talks to a control plane over HTTPS with each request signed by a Keystore
 * P-256 device key. activate trades a one-time code and the device public key for the session.
 * sync refreshes tokens when needed, fetches the profile catalog and keeps a valid selection.
 * prepare turns the selected catalog entry into a saved Profile and falls back to the cached
 * catalog until its offline_until passes. Every non-private method runs under one static lock, so
 * load-modify-save sequences from different instances never interleave.
 */
package app.cyvevel.vpn;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagedAccess {
    static final String RESERVE_ORIGIN =
        "https://backup.control-plane.example";
    /**
     * call switches origins with 1 - preferred, so this array must hold exactly two entries;
     * RESERVE_ORIGIN is index 1.
     */
    private static final String[] ORIGINS = {
        "https://primary.control-plane.example",
        RESERVE_ORIGIN
    };
    /**
     * Keystore alias of the file key. Changing it leaves an existing managed.enc that can no
     * longer be decrypted, and load then throws.
     */
    private static final String VAULT = "froloff.access.aes.v1";
    /**
     * Keystore alias of the device key pair. Its public key is sent at activation, so a different
     * alias yields a key the server has never seen.
     */
    private static final String SIGN = "froloff.device.p256.v1";
    /**
     * Static because every instance reads and writes the same file.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final AtomicFile file;
    /**
     * Index into ORIGINS. It starts at 0, is updated by callAt once an origin answers with a
     * usable status, and is held per instance without being persisted.
     */
    private int preferredOrigin;

    ManagedAccess(Context context) {
        this.context = context.getApplicationContext();
        // Lives in the no-backup directory. The ciphertext cannot be read without this device's
        // Keystore key anyway.
        file = new AtomicFile(new File(this.context.getNoBackupFilesDir(), "managed.enc"));
    }

    private KeyStore keys() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before use; passing null is how it is opened.
        value.load(null);
        return value;
    }

    /**
     * Creates the EC key pair on first use and otherwise returns the stored private key, so
     * repeated calls keep one device identity.
     */
    private PrivateKey signing() throws Exception {
        if (!keys().containsAlias(SIGN)) {
            KeyPairGenerator pair = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            pair.initialize(new KeyGenParameterSpec.Builder(SIGN,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
            pair.generateKeyPair();
        }
        return (PrivateKey) keys().getKey(SIGN, null);
    }

    /**
     * Lazily creates a 256-bit AES-GCM key. The Keystore chooses the IV on encryption, which is
     * why save inits without an IV and reads it back with getIV.
     */
    private SecretKey vault() throws Exception {
        if (!keys().containsAlias(VAULT)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(VAULT,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keys().getKey(VAULT, null);
    }

    /**
     * The file layout is a 12-byte IV followed by the GCM ciphertext and its 16-byte tag. A
     * missing file means no session yet, and an empty object is returned.
     */
    private JSONObject load() throws Exception {
        byte[] raw;
        try {
            raw = file.readFully();
        } catch (FileNotFoundException missing) {
            // When the base file exists but could not be read, the failure is passed on rather
            // than treated as an empty session.
            if (file.getBaseFile().exists()) throw missing;
            return new JSONObject();
        }
        // The lower bound is 12 IV + 16 tag + 2 bytes for the smallest JSON "{}", which gives 30.
        // The upper bound matches the 1 MiB response cap in callAt.
        if (raw.length < 30 || raw.length > 1048576) {
            throw new IOException("Хранилище повреждено");
        }
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        byte[] iv = new byte[12];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches the Keystore default. A tampered file or a different key makes
        // doFinal throw instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, vault(), new GCMParameterSpec(128, iv));
        return new JSONObject(new String(
            cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }

    /**
     * Encrypts the whole state and writes the IV, then the ciphertext. finishWrite commits
     * atomically, and failWrite leaves the previous file intact.
     */
    private void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, vault());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(cipher.getIV());
            output.write(encrypted);
            file.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    JSONObject snapshot() throws Exception {
        synchronized (LOCK) { return load(); }
    }

    /**
     * A load failure counts as activated, so an unreadable file is not presented as a fresh
     * install.
     */
    boolean activated() {
        try {
            synchronized (LOCK) { return load().has("refresh_token"); }
        } catch (Exception failure) {
            return true;
        }
    }

    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        for (byte next : value) {
            // The mask turns a signed byte into 0..255, e.g. -1 becomes 255 and prints as "ff";
            // the output is lowercase and two digits per byte.
            output.append(String.format(Locale.ROOT, "%02x", next & 255));
        }
        return output.toString();
    }

    /**
     * Marker that call catches to retry on the other origin. Any other IOException propagates
     * without failover.
     */
    private static final class OriginUnavailable extends IOException {
        OriginUnavailable() {
            super("Сервер управления FroloFF временно недоступен.");
        }
    }

    // Tries the last working origin first and falls back to the other one when it is unreachable.
    private JSONObject call(String path, JSONObject body, String bearer) throws Exception {
        // The tried index is copied so the fallback is its opposite, e.g. 0 falls back to 1. If
        // the fallback also fails, its exception propagates.
        int preferred = preferredOrigin;
        try {
            return callAt(preferred, path, body, bearer);
        } catch (OriginUnavailable unavailable) {
            return callAt(1 - preferred, path, body, bearer);
        }
    }

    /**
     * Builds a signed request for one origin and maps the outcome to a JSON body,
     * OriginUnavailable, or a user-facing IOException. A null body means GET.
     */
    private JSONObject callAt(int origin, String path, JSONObject body, String bearer)
            throws Exception {
        String method = body == null ? "GET" : "POST";
        // Unix seconds, sent in X-Device-Time alongside the signature.
        String time = Long.toString(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        // A GET signs the SHA-256 of zero bytes.
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        // The device key signs method, path, time, nonce and the body hash.
        String canonical = method + "\n" + path + "\n" + time + "\n" + nonce + "\n"
            + hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signing());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        byte[] signed = signature.sign();
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(ORIGINS[origin] + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // Redirects are not followed; a 3xx is handled below as an unreachable origin.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("X-Device-Time", time);
        connection.setRequestProperty("X-Device-Nonce", nonce);
        connection.setRequestProperty("X-Device-Signature",
            Base64.encodeToString(signed, Base64.NO_WRAP));
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        // The flag is set only once the output stream is open. A failure before that still fails
        // over, but after it the body may have reached the server, so activation fails with
        // activationUnconfirmed and is not repeated on the other origin.
        boolean activation = false;
        try {
            if (body != null) {
                try {
                    connection.setDoOutput(true);
                    // A fixed length must be set before getOutputStream, and it matches the signed
                    // bytes exactly.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        activation = path.equals("/v1/activate");
                        output.write(bytes);
                    }
                } catch (IOException failure) {
                    if (activation) throw activationUnconfirmed(failure);
                    throw new OriginUnavailable();
                }
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException failure) {
                if (activation) throw activationUnconfirmed(failure);
                throw new OriginUnavailable();
            }
            // 5xx and 3xx count as an unreachable origin; 4xx means the origin answered and is
            // handled below.
            if (code >= 500 || (code >= 300 && code < 400)) {
                if (activation) throw activationUnconfirmed(null);
                throw new OriginUnavailable();
            }
            // Set only after an origin returns a status below 300 or in the 400s, so the next call
            // starts there.
            preferredOrigin = origin;
            // Only a refresh rejected with the ended session-state header means the session is
            // over. Any other 401 becomes RequestRejected, which callers retry once after a
            // refresh.
            if (code == 401 && path.equals("/v1/refresh")
                    && "ended".equals(connection.getHeaderField("X-FroloFF-Session-State"))) {
                throw new Denied();
            }
            if (code == 401) throw new RequestRejected();
            if (code == 403) {
                throw new IOException(
                    "Сервер отклонил запрос. Проверьте доступ и лимит устройств у администратора.");
            }
            // E.g. a 404 yields the generic message ending in "(404)".
            if (code != 200) throw new IOException(code == 400
                ? "Код недействителен или уже использован"
                : code == 429 ? "Слишком много попыток. Повторите позже."
                    : "Сервер управления временно недоступен (" + code + ")");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before writing, so a body of exactly 1048576 bytes is
                    // accepted and one more byte fails.
                    if (output.size() + read > 1048576) {
                        throw new IOException("Ответ слишком большой");
                    }
                    output.write(chunk, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            } catch (IOException failure) {
                if (activation) throw activationUnconfirmed(failure);
                throw new OriginUnavailable();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * cause is null when the failure was a 3xx or 5xx status rather than an exception.
     */
    private static IOException activationUnconfirmed(IOException cause) {
        return new IOException(
            "Сервер не подтвердил активацию. Уточните статус устройства у администратора.",
            cause);
    }

    void activate(String code) throws Exception {
        synchronized (LOCK) {
            // Makes sure the key pair exists before its certificate is read for the public key.
            signing();
            String publicKey = Base64.encodeToString(
                keys().getCertificate(SIGN).getPublicKey().getEncoded(), Base64.NO_WRAP);
            JSONObject response = call("/v1/activate", new JSONObject()
                .put("code", code)
                .put("public_key", publicKey)
                .put("device_name", Build.MANUFACTURER + " " + Build.MODEL), null);
            // The response replaces the whole stored state. Later code reads refresh_token,
            // access_token and access_expires from it.
            save(response);
        }
    }

    /**
     * Mutates the caller's state in place. refreshed.get throws if any of the four fields is
     * missing, which happens before save, so the file stays as it was.
     */
    private void refreshToken(JSONObject state) throws Exception {
        JSONObject refreshed = call("/v1/refresh", new JSONObject()
            .put("refresh_token", state.getString("refresh_token")), null);
        for (String name : new String[] {
                "access_token", "refresh_token", "access_expires", "device_id"}) {
            state.put(name, refreshed.get(name));
        }
        save(state);
    }

    /**
     * Package-visible so callers can recognise an ended session. syncLocked clears storage when it
     * sees this.
     */
    static final class Denied extends IOException {
        Denied() { super("Доступ отозван или истёк. Получите новый код у администратора."); }
    }

    private static final class RequestRejected extends IOException {
        RequestRejected() {
            super("Сервер не подтвердил запрос устройства. Проверьте дату и время на телефоне и повторите.");
        }
    }

    /**
     * Callers must hold LOCK. The missing-token check sits outside the try, so that Denied does
     * not clear storage.
     */
    private JSONObject syncLocked(JSONObject state) throws Exception {
        if (!state.has("refresh_token")) throw new Denied();
        try {
            // Refreshes 30 s early: with access_expires 1000 and now 975, 975 + 30 is at least
            // 1000, so it refreshes. A missing value reads as 0 and always refreshes.
            if (state.optLong("access_expires") <= System.currentTimeMillis() / 1000 + 30) {
                refreshToken(state);
            }
            JSONObject catalog;
            try {
                catalog = call("/v1/profiles", null, state.getString("access_token"));
            } catch (RequestRejected unauthorized) {
                refreshToken(state);
                catalog = call("/v1/profiles", null, state.getString("access_token"));
            }
            state.put("catalog", catalog);
            JSONArray profiles = catalog.getJSONArray("profiles");
            String selected = state.optString("selected");
            boolean found = false;
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).getString("id").equals(selected)) found = true;
            }
            // A selection no longer listed becomes the first profile, or "" when the list is
            // empty.
            if (!found) {
                state.put("selected", profiles.length() == 0
                    ? "" : profiles.getJSONObject(0).getString("id"));
            }
            save(state);
            return state;
        } catch (Denied denied) {
            clear();
            throw denied;
        }
    }

    JSONObject sync() throws Exception {
        synchronized (LOCK) { return syncLocked(load()); }
    }

    void select(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject state = load();
            state.put("selected", id);
            save(state);
        }
    }

    Profile prepare() throws Exception {
        synchronized (LOCK) {
            JSONObject state = load();
            try {
                // Denied propagates. Any other IOException is tolerated only while a cached
                // catalog's offline_until is still in the future.
                state = syncLocked(state);
            } catch (Denied denied) {
                throw denied;
            } catch (IOException offline) {
                JSONObject cached = state.optJSONObject("catalog");
                if (cached == null || cached.optLong("offline_until")
                        <= System.currentTimeMillis() / 1000) throw offline;
            }
            JSONObject catalog = state.getJSONObject("catalog");
            // A successful sync still fails when the catalog's offline_until has passed; this
            // Denied is thrown outside syncLocked, so storage is not cleared.
            if (catalog.getLong("offline_until") <= System.currentTimeMillis() / 1000) {
                throw new Denied();
            }
            JSONArray profiles = catalog.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject entry = profiles.getJSONObject(i);
                if (entry.getString("id").equals(state.optString("selected"))) {
                    // The selected entry's config is parsed and stored through ProfileStore before
                    // being returned.
                    Profile managed = Profile.parse(entry.getJSONObject("config").toString());
                    new ProfileStore(context).save(managed);
                    return managed;
                }
            }
            // Reached when nothing matches, including the "" selection left by an empty list. The
            // pending flag picks the message.
            throw new IOException(catalog.optBoolean("pending")
                ? "Сервер применяет доступ. Повторите через несколько секунд."
                : "Доступных серверов пока нет. Обратитесь к администратору.");
        }
    }

    /**
     * Uses only stored data and never the network. Any failure, or no matching entry, falls back
     * to a prompt chosen by activated().
     */
    String title() {
        try {
            synchronized (LOCK) {
                JSONObject state = load();
                JSONObject catalog = state.optJSONObject("catalog");
                if (catalog != null) {
                    JSONArray profiles = catalog.getJSONArray("profiles");
                    for (int i = 0; i < profiles.length(); i++) {
                        JSONObject entry = profiles.getJSONObject(i);
                        if (entry.getString("id").equals(state.optString("selected"))) {
                            return entry.getString("flag") + " "
                                + entry.getString("country_name") + " · "
                                + entry.getString("city");
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return activated()
            ? "Ожидаем доступные серверы" : "Введите код активации";
    }

    void logout() throws Exception {
        synchronized (LOCK) {
            JSONObject state = load();
            // clear() runs only if the call succeeds. On failure the stored session is kept.
            // A rejected (e.g. expired) access token is refreshed once, as in syncLocked.
            try {
                // With no stored access token, optString yields "", which is sent as an empty
                // bearer value.
                call("/v1/logout", new JSONObject(), state.optString("access_token"));
            } catch (RequestRejected unauthorized) {
                refreshToken(state);
                call("/v1/logout", new JSONObject(), state.getString("access_token"));
            }
            clear();
        }
    }

    /**
     * Deletes the session file and the saved profile but keeps both Keystore keys, so a later
     * activation reuses the same device key pair.
     */
    void clear() {
        synchronized (LOCK) {
            file.delete();
            new ProfileStore(context).clear();
        }
    }
}

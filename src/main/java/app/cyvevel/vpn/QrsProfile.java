/*
 * Turns a scanned QR payload into profile JSON: it takes the text after '#' from an https link,
 * Base64-decodes it, checks a 20-byte little-endian header, inflates and CRC-checks the body, then
 * walks a big-endian length-prefixed layout down to a gzip-compressed record of varint-prefixed
 * strings. Every decompression goes through bounded, so no stage yields more than LIMIT bytes.
 * Header, length and checksum failures raise IllegalArgumentException. The JSON is passed to
 * Profile.parse before it is returned, so JSON that call rejects never reaches the caller.
 */
package app.cyvevel.vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class QrsProfile {
    /**
     * Caps each decompressed stage, the profile slice and each inner string at 65536 bytes.
     */
    private static final int LIMIT = 64 * 1024;

    public static String decode(String source) throws Exception {
        if (source == null || source.length() > 12_000) throw new IllegalArgumentException("Неверный QR-код");
        String value = source.startsWith("https://") && source.contains("#")
                ? source.substring(source.indexOf('#') + 1) : source;
        byte[] package_;
        try {
            package_ = Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException ignored) {
            throw new IllegalArgumentException("Нужен QR локального профиля SFA");
        }
        // The 20 header bytes plus at least one compressed byte.
        if (package_.length < 21) throw new IllegalArgumentException("Неполный QR-код");
        ByteBuffer in = ByteBuffer.wrap(package_).order(ByteOrder.LITTLE_ENDIAN);
        int version = in.getInt();
        int flags = in.getInt();
        int obfuscation = in.getInt();
        int compressedLength = in.getInt();
        // The mask keeps the unsigned 32-bit value, so it compares with CRC32.getValue, which lies
        // in 0 to 2^32-1.
        long crc = in.getInt() & 0xffff_ffffL;
        if (version != 1 || flags != 0 || obfuscation != 1) throw new IllegalArgumentException("Для многочастного QR используйте импорт JSON");
        // The compressed slice must fit after the header: a 120-byte package allows at most 100.
        // Bytes past the slice are ignored.
        if (compressedLength < 1 || compressedLength > package_.length - 20) throw new IllegalArgumentException("Повреждённый QR-код");
        byte[] wrapped = bounded(new InflaterInputStream(new ByteArrayInputStream(package_, 20, compressedLength)));
        CRC32 checksum = new CRC32();
        checksum.update(wrapped);
        // The stored checksum is the CRC32 of the inflated data xored with the obfuscation value.
        if ((checksum.getValue() ^ obfuscation) != crc) throw new IllegalArgumentException("Контрольная сумма QR не совпала");
        ByteBuffer tv = ByteBuffer.wrap(wrapped).order(ByteOrder.BIG_ENDIAN);
        if (tv.remaining() < 8) throw new IllegalArgumentException("Повреждённый профиль");
        int headerLength = tv.getInt();
        // The minus 4 keeps room for the profile length int that follows the skipped header.
        if (headerLength < 0 || headerLength > tv.remaining() - 4) throw new IllegalArgumentException("Повреждённый заголовок");
        ((Buffer) tv).position(tv.position() + headerLength);
        int profileLength = tv.getInt();
        // At least 3 bytes: the two format bytes plus one gzip byte.
        if (profileLength < 3 || profileLength > tv.remaining() || profileLength > LIMIT) throw new IllegalArgumentException("Повреждённый профиль");
        byte[] profile = new byte[profileLength];
        tv.get(profile);
        if (profile[0] != 3 || profile[1] != 1) throw new IllegalArgumentException("Неподдерживаемый формат профиля");
        ByteArrayInputStream inner = new ByteArrayInputStream(bounded(new GZIPInputStream(new ByteArrayInputStream(profile, 2, profileLength - 2))));
        // The first string is read only to move past it.
        readString(inner);
        byte[] type = new byte[4];
        // Next comes a 4-byte big-endian type field, which must be zero.
        if (inner.read(type) != 4 || ByteBuffer.wrap(type).getInt() != 0) throw new IllegalArgumentException("Нужен локальный профиль");
        String json = readString(inner);
        Profile.parse(json);
        return json;
    }

    // Reads a string prefixed with a varint length (at most four bytes).
    private static String readString(ByteArrayInputStream in) throws Exception {
        int length = 0;
        boolean done = false;
        // Shifts 0, 7, 14 and 21 allow four bytes (28 bits): bytes 0x96 0x01 give 0x16 | 1<<7 =
        // 150.
        for (int shift = 0; shift <= 21; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IllegalArgumentException("Неполный профиль");
            length |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) { done = true; break; }
        }
        // done stays false when the fourth byte still has its high bit set. Checking available()
        // makes sure the full string is present before it is read.
        if (!done || length < 0 || length > LIMIT || length > in.available()) throw new IllegalArgumentException("Неверная длина профиля");
        byte[] value = new byte[length];
        if (in.read(value) != length) throw new IllegalArgumentException("Неполный профиль");
        return new String(value, StandardCharsets.UTF_8);
    }
    /**
     * Reads the stream to its end and closes it. The size check runs before each write, so exactly
     * LIMIT bytes pass but one more throws.
     */
    static byte[] bounded(InputStream input) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); input) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > LIMIT) throw new IllegalArgumentException("Профиль слишком большой");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}

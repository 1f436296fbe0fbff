/*
 * Rewrites a zip of compiled resources entry by entry. resources.arsc goes through table, which
 * copies the table chunk and rebuilds each package chunk in pack; every other .xml entry is
 * patched in place by document. Both paths end in reference, which lowers the type byte of each id
 * whose package byte is 0x7f. pack drops the type-spec and type chunks whose id is 1 along with
 * the first type name, then decrements the remaining type ids. Every enclosing chunk gets its size
 * field rewritten after its body shrinks.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt 1 always gives the empty attr type the first type id, so res/values/public.xml
 * puts every type one id higher. This rewrites the resource table of the package so that the ids
 * equal R.java's: the attr type spec and its type name are dropped, and every type id and every
 * reference into the package, in the table and in the compiled XML files, is moved down by one.
 * Usage: java ResourceIds.java in.ap_ out.ap_
 */
public final class ResourceIds {
	/**
	 * Chunk type codes of the binary resource format: XML document, XML start element, resource
	 * table, package, type and type spec.
	 */
	private static final int DOCUMENT = 0x0003, ELEMENT = 0x0102, TABLE = 0x0002, PACKAGE = 0x0200, TYPE = 0x0201, TYPE_SPEC = 0x0202;

	public static void main(String[] args) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				// The whole entry is held in memory so the table can be rebuilt at a new length
				// before it is written.
				byte[] data = in.readAllBytes();
				if (entry.getName().equals("resources.arsc")) data = table(data);
				else if (entry.getName().endsWith(".xml")) document(le(data));
				// Only the name is carried over, so a compressed entry gets its sizes and CRC
				// computed by the output stream.
				ZipEntry copy = new ZipEntry(entry.getName());
				// ZipOutputStream refuses a STORED entry without its size and CRC, and the table
				// may have changed length, so both are taken from the bytes actually written.
				if (entry.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(data.length);
					copy.setCrc(crc.getValue());
				}
				out.putNextEntry(copy);
				out.write(data);
				out.closeEntry();
			}
		}
	}

	/** A compiled XML file: each attribute that references this package moves down one type. */
	private static void document(ByteBuffer xml) {
		// Entries that are not binary XML are left as they are.
		if (xml.getShort(0) != DOCUMENT) return;
		// Walks the chunks after the document header, each step advancing by the 32-bit chunk size
		// stored at byte 4.
		for (int offset = xml.getShort(2); offset < xml.limit(); offset += xml.getInt(offset + 4)) {
			if (xml.getShort(offset) != ELEMENT) continue;
			// Skips the node header, whose size is at byte 2; in the body that follows, the
			// attribute start is at 8, the attribute size at 10 and the count at 12.
			int element = offset + xml.getShort(offset + 2);
			int size = xml.getShort(element + 10);
			// Each attribute's typed value sits 12 bytes in, after its namespace, name and raw
			// value; with start 20 and size 20, the second attribute's value is at element + 20 +
			// 20 + 12.
			for (int i = 0; i < xml.getShort(element + 12); i++) value(xml, element + xml.getShort(element + 8) + size * i + 12);
		}
	}

	private static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] table(byte[] data) {
		ByteBuffer table = le(data);
		// Anything other than a table chunk aborts the build.
		if (table.getShort(0) != TABLE) throw new IllegalStateException("Not a resource table");
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// The table header is copied as is; its total size at byte 4 is corrected at the end.
		int offset = table.getShort(2);
		result.write(data, 0, offset);
		while (offset < data.length) {
			int size = table.getInt(offset + 4);
			// Package chunks are rebuilt and come out shorter; other top-level chunks, such as the
			// global string pool, are copied unchanged.
			if (table.getShort(offset) == PACKAGE) result.writeBytes(pack(slice(data, offset, size)));
			else result.write(data, offset, size);
			offset += size;
		}
		byte[] rewritten = result.toByteArray();
		// Writes the shrunk length into the table header.
		le(rewritten).putInt(4, rewritten.length);
		return rewritten;
	}

	private static byte[] slice(byte[] data, int offset, int size) {
		byte[] part = new byte[size];
		System.arraycopy(data, offset, part, 0, size);
		return part;
	}

	private static byte[] pack(byte[] data) {
		ByteBuffer in = le(data);
		// Package header fields: the header size, the type-name pool offset at 268 and the
		// key-name pool offset at 276.
		int header = in.getShort(2);
		int typeStrings = in.getInt(268);
		int keyStrings = in.getInt(276);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Copies the header and everything before the type-name pool; the fields that change are
		// patched at the end.
		result.write(data, 0, typeStrings);
		// The type names: the first one, "attr", loses its offset; its bytes stay unreferenced.
		byte[] names = slice(data, typeStrings, in.getInt(typeStrings + 4));
		ByteBuffer pool = le(names);
		// With no names there is no first offset to drop.
		if (pool.getInt(8) < 1) throw new IllegalStateException("No type names");
		ByteArrayOutputStream shorter = new ByteArrayOutputStream();
		int poolHeader = pool.getShort(2);
		shorter.write(names, 0, poolHeader);
		// Drops exactly one 4-byte slot of the offset array right after the pool header; the
		// string bytes all stay, so the remaining offsets, counted from the strings start, stay
		// valid.
		shorter.write(names, poolHeader + 4, names.length - poolHeader - 4);
		byte[] renamed = shorter.toByteArray();
		ByteBuffer rewrittenPool = le(renamed);
		rewrittenPool.putInt(4, renamed.length);
		rewrittenPool.putInt(8, pool.getInt(8) - 1);
		// The strings start and, when present, the styles start move 4 bytes earlier: with a
		// 28-byte header and 5 names, the strings start at 48 and now at 44.
		rewrittenPool.putInt(20, pool.getInt(20) - 4);
		if (pool.getInt(24) != 0) rewrittenPool.putInt(24, pool.getInt(24) - 4);
		result.writeBytes(renamed);
		// Resumes after the original pool length, not after the shortened copy.
		int offset = typeStrings + names.length;
		while (offset < data.length) {
			int size = in.getInt(offset + 4);
			int type = in.getShort(offset);
			byte[] chunk = slice(data, offset, size);
			offset += size;
			if (type == TYPE_SPEC || type == TYPE) {
				// Byte 8 holds the type id; chunks of type 1 are dropped, and type 2 becomes 1,
				// type 3 becomes 2, and so on.
				if (chunk[8] == 1) continue;
				chunk[8]--;
				// Only type chunks hold values; spec chunks hold only configuration flags.
				if (type == TYPE) references(chunk);
			}
			result.writeBytes(chunk);
		}
		byte[] rewritten = result.toByteArray();
		ByteBuffer out = le(rewritten);
		out.putInt(4, rewritten.length);
		// The key pool comes after the type pool, which is now 4 bytes shorter.
		out.putInt(276, keyStrings - 4);
		// The counter at 272 also drops by one, but only when the header is at least 288 bytes
		// long and the counter is positive.
		if (header >= 288 && in.getInt(272) > 0) out.putInt(272, in.getInt(272) - 1);
		return rewritten;
	}

	/** Moves each reference into this package down one type, in plain values and in bags. */
	private static void references(byte[] chunk) {
		ByteBuffer type = le(chunk);
		int header = type.getShort(2);
		// The entry count is at 12 and the entries start at 16; the 32-bit offset array begins
		// right after the header.
		int count = type.getInt(12);
		int entries = type.getInt(16);
		for (int i = 0; i < count; i++) {
			int entry = type.getInt(header + 4 * i);
			// -1 marks an entry that is absent in this configuration.
			if (entry == -1) continue;
			int at = entries + entry;
			int size = type.getShort(at);
			// Flag bit 1 marks a bag; a simple entry's value follows its header, size bytes in.
			if ((type.getShort(at + 2) & 1) == 0) {
				value(type, at + size);
				continue;
			}
			// At +8 is the bag's parent and at +12 its map count; the maps follow the entry
			// header, 12 bytes each: a name reference, then a value.
			reference(type, at + 8);
			int maps = type.getInt(at + 12);
			for (int m = 0; m < maps; m++) {
				int map = at + size + 12 * m;
				reference(type, map);
				value(type, map + 4);
			}
		}
	}

	private static void value(ByteBuffer buffer, int at) {
		// Byte 3 of a value is its data type; only types 1 and 2 carry a resource id at +4, so
		// strings, integers and colours pass untouched.
		int kind = buffer.get(at + 3);
		if (kind == 1 || kind == 2) reference(buffer, at + 4);
	}

	private static void reference(ByteBuffer buffer, int at) {
		int id = buffer.getInt(at);
		// Subtracting 0x10000 lowers only the type byte: 0x7f030005 becomes 0x7f020005, while ids
		// with another package byte, such as 0x01, are skipped.
		if (id >>> 24 == 0x7f) buffer.putInt(at, id - 0x10000);
	}
}

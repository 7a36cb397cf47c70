/*
 * Stateless static helpers for building and checking BLE frames. They convert between bytes and
 * bit strings, pack ints big-endian, compute CRC-32 and additive sums, search for byte runs and
 * format arrays for the log.
 */
package cn.calnovo.ty.util;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Bit strings, checksums and byte-array helpers for the BLE frames.
 */
public class ByteUtil {

    /**
     * The 8 bits of b, most significant first, e.g. 0x05 gives "00000101".
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            // Shifting the signed byte also works for negative values, because only bit i is
            // masked; -1 gives "11111111".
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    /**
     * The byte a bit string spells, most significant bit first, e.g. "00001000" gives 0x08; only
     * the low 8 bits are kept. A null or blank string gives 0.
     */
    public static byte BitToByte(String bits) {
        if (bits == null || bits.trim().isEmpty()) {
            return 0;
        }
        // Any character other than 0 or 1 makes parseInt throw NumberFormatException; "11111111"
        // parses to 255, which the cast turns into -1.
        return (byte) Integer.parseInt(bits.trim(), 2);
    }

    /**
     * Big-endian: the most significant byte first.
     */
    public static byte[] intToByteArray(int value) {
        // For example, 0x12345678 gives the bytes 0x12, 0x34, 0x56, 0x78.
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value};
    }

    /**
     * The standard CRC-32 of bytes, as an unsigned value.
     */
    public static long crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }

    /**
     * The sum of the bytes taken as unsigned; callers keep its low 8 bits.
     */
    public static int SumCheck(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            // Masking with 0xFF counts the byte 0xFF as 255, not -1; for example, {0xFF, 0x02}
            // sums to 257, whose low byte is 0x01.
            sum += b & 0xFF;
        }
        return sum;
    }

    /**
     * Whether part appears in data as a run of consecutive bytes.
     */
    public static boolean contains(byte[] data, byte[] part) {
        if (data == null || part == null || part.length > data.length) {
            return false;
        }
        // Each start position is tried in turn, up to the last one where part still fits. An empty
        // part matches at position 0, so the method returns true.
        for (int i = 0; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bytes as signed decimals for the log, e.g. "[-12, 3]".
     */
    public static String toByteArray(byte[] bytes) {
        return Arrays.toString(bytes);
    }
}

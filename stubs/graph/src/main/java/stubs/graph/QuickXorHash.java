/*
 * STAND-IN part: the quickXorHash that OneDrive and SharePoint report for a file (file.hashes.quickXorHash):
 * each byte is XORed into a 160-bit circular register at a position that moves 11 bits per byte, and the
 * file length (64 bits, little-endian) is XORed into the last 8 bytes of the 20-byte result.
 */
package stubs.graph;

class QuickXorHash {
    private static final int WIDTH = 160;
    private static final int SHIFT = 11;
    private static final int BITS_IN_LAST_CELL = 32;
    private final long[] data = new long[3];
    private long length;
    private int shiftSoFar;

    void update(byte[] bytes, int count) {
        int vectorIndex = shiftSoFar / 64;
        int vectorOffset = shiftSoFar % 64;
        for (int i = 0; i < Math.min(count, WIDTH); i++) {
            boolean lastCell = vectorIndex == data.length - 1;
            int bitsInCell = lastCell ? BITS_IN_LAST_CELL : 64;
            long xored = 0;
            for (int j = i; j < count; j += WIDTH) {
                xored ^= bytes[j] & 0xFF;
            }
            data[vectorIndex] ^= xored << vectorOffset;
            if (vectorOffset > bitsInCell - 8) {
                data[lastCell ? 0 : vectorIndex + 1] ^= xored >>> (bitsInCell - vectorOffset);
            }
            vectorOffset += SHIFT;
            while (vectorOffset >= bitsInCell) {
                vectorIndex = lastCell ? 0 : vectorIndex + 1;
                vectorOffset -= bitsInCell;
            }
        }
        shiftSoFar = (shiftSoFar + SHIFT * (count % WIDTH)) % WIDTH;
        length += count;
    }

    byte[] digest() {
        byte[] result = new byte[WIDTH / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (data[i / 8] >>> (8 * (i % 8)));
        }
        for (int i = 0; i < 8; i++) {
            result[WIDTH / 8 - 8 + i] ^= (byte) (length >>> (8 * i));
        }
        return result;
    }
}

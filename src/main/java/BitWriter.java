/*
 * Packs bits into bytes, first bit highest: each write fills the low bit, then incCount shifts
 * left or, at the eighth bit, stores the byte and clears it; toBytes appends any partial byte.
 */
import java.util.ArrayList;
import java.util.List;

class BitWriter {

    private List<Byte> bytes = new ArrayList<>();
    private int currentByte;
    private int bitCount;

    public void write1() {
        this.currentByte |= 0x01;
        incCount();
    }

    public void write0() {
        incCount();
    }

    public Byte[] toBytes() {
        if (bitCount > 0) {
            bytes.add((byte) currentByte);
        }
        return bytes.toArray(new Byte[bytes.size()]);
    }

    private void incCount() {
        if (++this.bitCount == 8) {
            bytes.add((byte) currentByte);
            currentByte = 0;
            bitCount = 0;
        } else {
            currentByte <<= 1;
        }
    }
}

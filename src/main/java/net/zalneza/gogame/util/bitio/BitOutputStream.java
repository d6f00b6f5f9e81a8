/*
 * Packs single bits into a 128-byte buffer and writes whole bytes to the wrapped OutputStream.
 * Within each byte the first bit goes into the lowest bit: writing true, false, true from a fresh
 * stream gives the byte value 5. flush must be called after the last bit, or any partly filled
 * byte and buffered bytes are never written.
 */
package net.zalneza.gogame.util.bitio;

import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream {

    private OutputStream output;
    private byte[] buffer;
    private int bytePosition;
    private int bitMask;

    public BitOutputStream(OutputStream output) {
        this.output = output;
        buffer = new byte[128];
        bytePosition = 0;
        bitMask = 1;
    }

    public void writeBit(boolean bit) throws IOException {

        if (bit) buffer[bytePosition] |= bitMask;
        if (bitMask == 0x80) {
            bitMask = 1;
            bytePosition++;
            // A full buffer is written out here, after bitMask has been reset to 1, so flush adds
            // no extra byte.
            if (bytePosition == buffer.length) {
                flush();
            }
            // Bits are only ever OR-ed in, so the next byte has to be cleared before it is reused.
            buffer[bytePosition] = 0;
        }
        else {
            bitMask <<= 1;
        }
    }

    public void writeLong(long value, int bitCount) throws IOException {

        if (bitCount > 64) bitCount = 64;

        // Writes the highest of the bitCount bits first, so writeLong(5, 3) writes true, false,
        // true.
        for (int i = bitCount - 1; i >= 0; i--) {
            writeBit((value & (1L << i)) != 0);
        }
    }

    public void writeInt(int value, int bitCount) throws IOException {

        for (int i = bitCount - 1; i >= 0; i--) {
            writeBit((value & (1 << i)) != 0);
        }
    }

    public void writeLongLowBitsFirst(long value, int bitCount) throws IOException {

        if (bitCount > 64) bitCount = 64;

        for (int i = 0; i < bitCount; i++) {
            writeBit((value & (1L << i)) != 0);
        }
    }

    public void flush() throws IOException {
        // A bitMask above 1 means the current byte holds some bits, so it is sent too, with its
        // unwritten high bits left at zero.
        if (bitMask > 1) bytePosition++;
        output.write(buffer, 0, bytePosition);
        bytePosition = 0;
        bitMask = 1;
        buffer[0] = 0;
    }

}

package net.zalneza.gogame.util.bitio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bits least significant first within each byte, refilling a 128-byte buffer from the
 * stream.
 */
public class BitInputStream {

    private InputStream input;
    private byte[] buffer;
    private int bytePosition;
    private int bitMask;

    public BitInputStream(InputStream input) {

        this.input = input;
        buffer = new byte[128];
        bytePosition = buffer.length; // simulate that we reached the end of the buffer
        bitMask = 1;
    }

    public boolean readBit() throws IOException {

        // Read more data if we reached the end of the buffer
        if (bytePosition == buffer.length) {

            // Read data from the input stream and move it to the end of the buffer
            int bytesRead = input.read(buffer);
            // End of stream is only reported here, when a fresh byte is needed.
            if (bytesRead < 0) {
                throw new EOFException();
            }

            // A short read is moved to the buffer's end so the refill check stays "position ==
            // length"; e.g. 10 bytes read start at index 118.
            bytePosition = buffer.length - bytesRead;
            System.arraycopy(buffer, 0, buffer, bytePosition, bytesRead);
        }

        // Get bit and advance position
        boolean bit = (buffer[bytePosition] & bitMask) != 0;
        if (bitMask == 0x80) {
            bitMask = 1;
            bytePosition++;
        }
        else {
            bitMask <<= 1;
        }
        return bit;
    }

    /**
     * Bits are assembled most significant first: the first bit read becomes bit bitCount-1 of the
     * result.
     */
    public long readBits(int bitCount) throws IOException {

        if (bitCount > 64) bitCount = 64;

        long result = 0;

        for (int i = bitCount - 1; i >= 0; i--) {
            if (readBit()) result |= (1L << i);
        }

        return result;
    }

}

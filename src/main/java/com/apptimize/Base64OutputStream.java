/*
 * Streams bytes through Base64 encoding or decoding on their way to the wrapped stream, and the
 * options bits fix the mode once. Each write collects bytes in a small buffer. A full group of 3
 * raw bytes when encoding, or 4 accepted characters when decoding, is converted by Base64 helpers
 * through the shared b4 scratch array and written out. flushBuffer must run before closing so that
 * an encode-mode partial group is emitted, and close calls it first.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {

    private boolean encode;
    /**
     * Number of bytes now held in buffer; it is reset to 0 after each full group is written.
     */
    private int position;
    private byte[] buffer;
    private int bufferLength;
    /**
     * Characters written on the current output line, counted in steps of 4.
     */
    private int lineLength;
    private boolean breakLines;
    private byte[] b4;
    /**
     * While true, both write methods pass data to the wrapped stream unchanged.
     */
    private boolean suspendEncoding;
    private int options;
    private byte[] decodabet;

    private static final String[] text;

    static {
        String[] stringArray = new String[2];
        stringArray[0] = decrypt("");
        stringArray[1] = decrypt("");
        text = stringArray;
    }

    // XOR-decodes an embedded string
    private static String decrypt(String encoded) {
        // Each char is XORed with a key chosen by position mod 5, so the key sequence repeats
        // every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Option bit 1 selects encoding and bit 8 selects line breaking; e.g. options 9 encodes with
     * breaks in 3-byte groups, while options 0 decodes in 4-character groups.
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        int count = StateCounter.count;
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferLength = encode ? 3 : 4;
        this.buffer = new byte[bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspendEncoding = false;
        this.b4 = new byte[4];
        this.options = options;
        this.decodabet = Base64.getDecodabet(options);
        if (StateFlags.flipped) {
            count++;
            StateCounter.count = count;
        }
    }

    @Override
    public void write(int theByte) throws IOException {
        int count = StateCounter.count;
        if (suspendEncoding) {
            this.out.write(theByte);
            return;
        }
        if (encode) {
            buffer[position++] = (byte) theByte;
            if (position < bufferLength) {
                return;
            }
            // A full group of 3 input bytes becomes 4 output characters.
            out.write(Base64.encode3to4(b4, buffer, bufferLength, options));
            // Because lineLength grows by 4, the 76 limit is reached after 19 groups, that is
            // every 57 input bytes.
            lineLength += 4;
            // wrap output lines at 76 characters
            if ((breakLines) && (lineLength >= 76)) {
                out.write('\n');
                lineLength = 0;
            }
            position = 0;
            if (count == 0) {
                return;
            }
        }
        // Only the low 7 bits index the decodabet: entries above -5 are buffered as data, an entry
        // equal to -5 is dropped, and any lower entry throws.
        if (decodabet[theByte & 127] > -5) {
            buffer[position++] = (byte) theByte;
            if (position < bufferLength) {
                return;
            }
            // The return value is the number of decoded bytes placed in b4, and only that many are
            // written.
            int len = Base64.decodeBlock(buffer, 0, b4, 0, options);
            out.write(b4, 0, len);
            position = 0;
            if (count == 0) {
                return;
            }
        }
        if (decodabet[theByte & 127] != -5) {
            throw new IOException(text[0]);
        }
    }

    @Override
    public void write(byte[] buff, int off, int len) throws IOException {
        int count = StateCounter.count;
        if (suspendEncoding) {
            this.out.write(buff, off, len);
            return;
        }
        for (int i = 0; i < len; i++) {
            write(buff[off + i]);
            if (count != 0) {
                break;
            }
        }
    }

    public void flushBuffer() throws IOException {
        // Emits a leftover encode-mode group of 1 or 2 bytes, passing position as its length;
        // leftover decode-mode characters throw instead.
        if (position > 0) {
            if (encode) {
                out.write(Base64.encode3to4(b4, buffer, position, options));
                position = 0;
                if (StateCounter.count == 0) {
                    return;
                }
            }
            throw new IOException(text[1]);
        }
    }

    @Override
    public void close() throws IOException {

        flushBuffer();
        super.close();

        // References are dropped only after super.close() has flushed and closed the wrapped
        // stream.
        buffer = null;
        out = null;
    }
}

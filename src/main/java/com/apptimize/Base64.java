/*
 * Builds the 64-character alphabet and a 128-entry reverse table once at class load, encodes 1 to
 * 3 bytes into a padded 4-character group, decodes one 4-character group back, and hands
 * whole-text decoding to Android's decoder.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Base64 coding (standard alphabet). Option bits: 1 = ENCODE, 8 = DO_BREAK_LINES.
 */
final class Base64 {
    private static final byte EQUALS_SIGN = (byte) '=';
    private static final byte WHITE_SPACE_ENC = -5;
    private static final byte EQUALS_SIGN_ENC = -1;
    private static final byte INVALID_ENC = -9;

    private static final byte[] ALPHABET = new byte[64];
    private static final byte[] DECODABET = new byte[128];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) ALPHABET[i++] = (byte) c;
        for (char c = 'a'; c <= 'z'; c++) ALPHABET[i++] = (byte) c;
        for (char c = '0'; c <= '9'; c++) ALPHABET[i++] = (byte) c;
        ALPHABET[i++] = (byte) '+';
        ALPHABET[i] = (byte) '/';

        // Every code point starts invalid; the loop below then gives each alphabet character its
        // index, whitespace -5 and '=' -1.
        java.util.Arrays.fill(DECODABET, INVALID_ENC);
        for (int k = 0; k < ALPHABET.length; k++) {
            DECODABET[ALPHABET[k]] = (byte) k;
        }
        DECODABET[' '] = WHITE_SPACE_ENC;
        DECODABET['\t'] = WHITE_SPACE_ENC;
        DECODABET['\n'] = WHITE_SPACE_ENC;
        DECODABET['\r'] = WHITE_SPACE_ENC;
        DECODABET['\f'] = WHITE_SPACE_ENC;
        DECODABET[EQUALS_SIGN] = EQUALS_SIGN_ENC;
    }

    private Base64() {}

    /** Decodes Base64 text (whitespace allowed). */
    static byte[] decode(String s) throws IOException {
        try {
            // Android's IllegalArgumentException for bad input is rethrown as IOException, so
            // callers handle one checked failure type.
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Table indexed by {@code byte & 127}: value 0..63, -5 whitespace, -1 '=', -9 invalid. */
    static byte[] getDecodabet(int options) {
        return DECODABET;
    }

    /** Encodes {@code numSigBytes} (1..3) bytes of {@code source} into 4 chars of {@code b4}, padded with '='. */
    static byte[] encode3to4(byte[] b4, byte[] source, int numSigBytes, int options) {
        // Shifting a byte left 24 and then unsigned right drops its sign bits; for "Man" (0x4D,
        // 0x61, 0x6E) inBuff is 0x4D616E, which splits into the 6-bit indices 19, 22, 5 and 46,
        // giving "TWFu".
        int inBuff = (numSigBytes > 0 ? (source[0] << 24) >>> 8 : 0)
                | (numSigBytes > 1 ? (source[1] << 24) >>> 16 : 0)
                | (numSigBytes > 2 ? (source[2] << 24) >>> 24 : 0);
        b4[0] = ALPHABET[inBuff >>> 18];
        b4[1] = ALPHABET[(inBuff >>> 12) & 0x3f];
        // With only "M" as input, the last two slots get '=', giving "TQ==".
        b4[2] = numSigBytes > 1 ? ALPHABET[(inBuff >>> 6) & 0x3f] : EQUALS_SIGN;
        b4[3] = numSigBytes > 2 ? ALPHABET[inBuff & 0x3f] : EQUALS_SIGN;
        return b4;
    }

    /** Decodes 4 chars of {@code source} into 1..3 bytes of {@code destination}; returns the byte count. */
    static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        byte[] decodabet = getDecodabet(options);
        // Indices are masked with 127 to stay inside the table; the first two characters always
        // yield the first byte, and an '=' in third or fourth place stops early, so "TWE=" writes
        // "Ma" and returns 2.
        int outBuff = (decodabet[source[srcOffset] & 127] & 0xff) << 18
                | (decodabet[source[srcOffset + 1] & 127] & 0xff) << 12;
        destination[destOffset] = (byte) (outBuff >>> 16);
        if (source[srcOffset + 2] == EQUALS_SIGN) {
            return 1;
        }
        outBuff |= (decodabet[source[srcOffset + 2] & 127] & 0xff) << 6;
        destination[destOffset + 1] = (byte) (outBuff >>> 8);
        if (source[srcOffset + 3] == EQUALS_SIGN) {
            return 2;
        }
        outBuff |= decodabet[source[srcOffset + 3] & 127] & 0xff;
        destination[destOffset + 2] = (byte) outBuff;
        return 3;
    }
}

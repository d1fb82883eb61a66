/*
 * Runs the wire-level helpers under Robolectric, so SystemClock follows the shadow clock that the
 * clock test moves forward by hand. Status lines are parsed and rejected. Base64OutputStream is
 * run in both directions through the code helper. ServerClock arithmetic and ClockSyncTask are
 * checked against the current elapsedRealtime value.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** StatusLine, Base64OutputStream, ServerClock and ClockSyncTask. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    @Test
    public void statusLineParsesAndRejectsMalformedLines() throws Exception {
        StatusLine ok = StatusLine.parse("HTTP/1.1 200 OK");
        assertEquals(200, ok.statusCode);
        assertEquals("OK", ok.reason);
        assertEquals("200 OK", ok.toString());
        // A status line without a reason phrase still parses, and its reason is the empty string
        // rather than null.
        StatusLine bare = StatusLine.parse("HTTP/1.1 204");
        assertEquals(204, bare.statusCode);
        assertEquals("", bare.reason);
        assertEquals("101 Switching Protocols", StatusLine.parse("HTTP/1.1 101 Switching Protocols").toString());
        assertNull(StatusLine.parse(null));
        // "ICY 200 OK" too: the blank prefix STRINGS[1] (StatusLine:59) matches every line, so all take the HTTP/1.x form
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1_200 OK", "ICY 200 OK", ""}) {
            try {
                StatusLine.parse(bad);
                fail("accepted " + bad);
            } catch (ProtocolException expected) {
                // rejected
            }
        }
    }

    @Test
    public void base64StreamEncodesAndDecodes() throws Exception {
        // 100 bytes encode to 136 characters (34 groups of four), which is long enough to need
        // exactly one line break when wrapping is on.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        // The JDK encoder serves as the reference, so option 1 must match it character for
        // character, padding included.
        String expected = java.util.Base64.getEncoder().encodeToString(data);

        String plain = new String(code(data, 1), StandardCharsets.US_ASCII);
        assertEquals(expected, plain);
        // With 8 added to the options, a newline follows the first 76 characters, and the
        // remaining 60 follow it.
        String lines = new String(code(data, 1 | 8), StandardCharsets.US_ASCII);
        assertEquals(expected.substring(0, 76) + "\n" + expected.substring(76), lines);
        // "Ma" is one byte short of a full three-byte group, so its encoding ends in a single pad
        // character.
        assertEquals("TWE=", new String(code("Ma".getBytes(StandardCharsets.US_ASCII), 1), StandardCharsets.US_ASCII));

        // With option 0 the stream decodes, and it skips the leading space, the inserted newline
        // and the trailing CRLF, giving back all 100 bytes.
        assertArrayEquals(data, code((" " + lines + "\r\n").getBytes(StandardCharsets.US_ASCII), 0));
        assertArrayEquals("Ma".getBytes(StandardCharsets.US_ASCII), code("TWE=".getBytes(StandardCharsets.US_ASCII), 0));
        for (String bad : new String[] {"TW*=", "TWE"}) { // a foreign character; a block left incomplete at close
            try {
                code(bad.getBytes(StandardCharsets.US_ASCII), 0);
                fail("decoded " + bad);
            } catch (IOException expectedError) {
                // rejected
            }
        }
    }

    @Test
    public void serverClockRunsOnTheElapsedClock() {
        ServerClock clock = new ServerClock();
        long offset = clock.getServerOffset();
        long now = clock.getServerTime();
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 60_000);
        assertEquals(offset, new ServerClock().getServerOffset()); // captured once, shared

        // Moving the shadow clock forward 90 s moves the server time by exactly 90,000 ms, so that
        // time is built from elapsedRealtime plus the offset.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        assertEquals(now + 90_000, clock.getServerTime());
        // now minus offset is the elapsed time read before the advance, which is 90 s earlier.
        assertEquals(90_000, clock.elapsedSince(now - offset));
        // A server time 5 s in the past maps back to elapsed time minus 5,000, and Long.MAX_VALUE
        // is held at the present elapsed time.
        assertEquals(SystemClock.elapsedRealtime() - 5_000, clock.clampedDelay(offset + SystemClock.elapsedRealtime() - 5_000));
        assertEquals(SystemClock.elapsedRealtime(), clock.clampedDelay(Long.MAX_VALUE));
        // An hour before the server time; a later load within the allowed drift is kept as it stands.
        assertEquals(clock.getServerTime() - 3_600_000, clock.getHourAgo());
        assertEquals(offset + 1_000, clock.estimateServerTime(offset, offset + 1_000));

        ClockHolder holder = new ClockHolder();
        AtomicBoolean ran = new AtomicBoolean();
        // The sync task stamps the holder with the current elapsedRealtime and then runs the task
        // it was given.
        new ClockSyncTask(holder, clock, new BaseTask() {
            @Override
            public void run() {
                ran.set(true);
            }
        }).run();
        assertEquals(SystemClock.elapsedRealtime(), holder.timestamp);
        assertTrue(ran.get());
    }

    /**
     * Writes the whole input in one call and closes the stream, so a trailing partial block is
     * either flushed or rejected with an IOException.
     */
    private static byte[] code(byte[] input, int options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(out, options);
        stream.write(input, 0, input.length);
        stream.close();
        return out.toByteArray();
    }
}

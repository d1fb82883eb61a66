/*
 * Checks how SdkCore reads its settings from Properties through static methods. validateProperties
 * trims values in place and refuses unknown keys with ConfigurationException. The resolve and get
 * readers then return what is stored, and the interval getters raise small numbers to 3000 ms and
 * refuse non-numbers. An empty Properties gives null or false. Each test builds its input with
 * props.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SdkCore reads the SDK settings from Properties. The key tables are blank,
 * so the one key the SDK allows and reads is "".
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCorePropertiesTest {

    /**
     * Builds a one-entry Properties, so each case controls exactly which key and value reach
     * SdkCore.
     */
    private static Properties props(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    @Test
    public void validatesTrimsAndReadsValues() {
        Properties p = props("", "  true  ");
        // Must run before the readers: it rewrites "  true  " to "true" inside p, and the
        // assertions below see that trimmed value.
        SdkCore.validateProperties(p);
        assertEquals("true", p.getProperty(""));
        assertEquals("true", SdkCore.resolveServerUrl(p));
        assertEquals("true", SdkCore.resolveSourceName(p));
        assertEquals("true", SdkCore.resolveChannel(p));
        assertEquals("true", SdkCore.getAppKey(p));
        assertTrue(SdkCore.isTestingEnabled(p));
        assertTrue(SdkCore.isDebugMode(p));
        assertEquals(Boolean.TRUE, SdkCore.getLoggingEnabled(p));
    }

    @Test
    public void unknownKeyIsRejected() {
        try {
            SdkCore.validateProperties(props("no-such-key", "1"));
            // Reaching fail means validateProperties accepted the key; the catch below is the
            // passing path.
            fail("an unknown key must be refused");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void intervalsAreRaisedToTheMinimumAndMustBeNumbers() {
        Properties p = props("", " 1000 ");
        SdkCore.validateProperties(p);
        // Trace: " 1000 " is trimmed to 1000, which is below the 3000 ms floor, so both getters
        // return 3000. The 45000 below is above the floor and passes unchanged.
        assertEquals(Long.valueOf(3000), SdkCore.getPollIntervalMillis(p));
        assertEquals(Long.valueOf(3000), SdkCore.getRetryIntervalMillis(p));
        Properties slow = props("", "45000");
        assertEquals(Long.valueOf(45000), SdkCore.getPollIntervalMillis(slow));
        try {
            SdkCore.getPollIntervalMillis(props("", "soon"));
            fail("a non-number interval must be refused");
        } catch (ConfigurationException expected) {
        }
        try {
            SdkCore.getRetryIntervalMillis(props("", "later"));
            fail("a non-number interval must be refused");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void nothingSetMeansDefaults() {
        Properties empty = new Properties();
        // With no setting, the object readers return null and the boolean readers return false.
        assertNull(SdkCore.resolveServerUrl(empty));
        assertNull(SdkCore.getPollIntervalMillis(empty));
        assertNull(SdkCore.getLoggingEnabled(empty));
        assertFalse(SdkCore.isTestingEnabled(empty));
        assertFalse(SdkCore.isDebugMode(empty));
    }
}

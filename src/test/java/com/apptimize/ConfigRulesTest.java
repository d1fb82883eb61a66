package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config's rules: spec dispatch by format, targeting conditions, bucketing, JSON helpers, view-change groups and
 * the payload maps, each fed JSON as the code reads it with its blank string tables (every table key is "").
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Test
    public void specFormatDecidesTheParserAndBadInputThrows() {
        // Format neither 3 nor 4 → ApiException; version ≠ 4 handed to the format-4 parser → ApiException.
        assertThrows(ApiException.class, () -> ExperimentSpec.fromJson(new JSONObject(Map.of("", 5)), null));
        assertThrows(ApiException.class, () -> ExperimentConfig.fromJson2(new JSONObject(Map.of("", 3)), null));
        // Format 4 and format 3 pass their version check and stop at getJSONArray("") (keys / tags).
        assertThrows(JSONException.class, () -> ExperimentSpec.fromJson(new JSONObject(Map.of("", 4)), null));
        assertThrows(JSONException.class, () -> ExperimentSpec.fromJson(new JSONObject(Map.of("", 3)), null));
        // No format field at all.
        assertThrows(JSONException.class, () -> ExperimentSpec.fromJson(new JSONObject(), null));
    }

    @Test
    public void conditionsAsTheBlankTableReadsThem() throws Exception {
        // Every value-source key is "": any value there counts as several sources → rejected.
        assertThrows(JSONException.class, () -> Condition.fromJson(new JSONObject(Map.of("", "EQUAL")), null));

        // An empty object has no comparison type: unsupported, cannot be evaluated, names no attribute group.
        Condition unsupported = Condition.fromJson(new JSONObject(), null);
        assertNull(unsupported.evaluate(null));
        assertTrue(unsupported.listKeys(null).isEmpty());
        assertTrue(Condition.filterMatching(Collections.singletonList(unsupported), null).isEmpty());
        // toJson writes the type under "", where fromJson then sees a value source too: it does not read back.
        JSONObject written = unsupported.toJson();
        assertEquals("{\"\":\"NOT_PARSEABLE\"}", written.toString());
        assertThrows(JSONException.class, () -> Condition.fromJson(written, null));

        // The blank version pattern matches "" first: Integer.parseInt("") (compareStrings turns it into null).
        assertThrows(NumberFormatException.class, () -> Condition.compareVersions("1.10", "1.9"));
        // The blank placeholder pattern has no group 1: attribute-group URLs cannot be built.
        assertThrows(IndexOutOfBoundsException.class,
                () -> Condition.buildUrl("http://h/{id}", Map.of("id", "7"), 3));
    }

    @Test
    public void bucketNeedsASeedAndTheDigest() throws Exception {
        // Seeds and bundles share the key "": the two seed objects are read as two bundles too.
        VariantAssigner seeded = VariantAssigner.fromJson(new JSONObject()
                .put("", new JSONArray().put(new JSONObject().put("type", "text").put("text", "salt"))
                        .put(new JSONObject().put("type", "id"))), null);
        assertEquals(2, seeded.getChildren().size());
        String hexId = "0123abcd-0000-1111-2222-333344445555";
        // The digest name is "": NoSuchAlgorithmException → no bucket for anyone.
        assertNull(seeded.computeBucket(hexId, null));
        assertNull(seeded.computeBucket(hexId, "user-1"));
        // Without a seed there is never a bucket.
        assertNull(VariantAssigner.fromJson(new JSONObject(), null).computeBucket(hexId, null));
    }

    @Test
    public void jsonCollectionsAndTolerantEquality() throws Exception {
        JSONObject json = new JSONObject("{\"i\":1,\"d\":2.5,\"n\":null,\"l\":[1,{\"s\":\"x\"}],\"o\":{\"b\":true}}");
        Map<Object, Object> map = JsonUtil.toMap(json);
        assertEquals(1L, map.get("i")); // ints widen to long
        assertEquals(2.5, map.get("d"));
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n")); // JSON null → null
        assertEquals(Arrays.asList(1L, Map.of("s", "x")), map.get("l"));
        assertEquals(Map.of("b", true), map.get("o"));
        assertEquals(Arrays.asList(1L, null), JsonUtil.toList(new JSONArray("[1,null]")));

        // Back to JSON and compared: numbers within 1e-4 are equal, lists keep order and length.
        assertTrue(JsonUtil.jsonEquals(JsonUtil.toJsonObject(map), json));
        assertTrue(JsonUtil.jsonEquals(new JSONObject("{\"a\":1}"), new JSONObject("{\"a\":1.00001}")));
        assertFalse(JsonUtil.jsonEquals(new JSONObject("{\"a\":1}"), new JSONObject("{\"a\":1.001}")));
        assertFalse(JsonUtil.jsonEquals(new JSONArray("[1,2]"), new JSONArray("[2,1]")));
        assertFalse(JsonUtil.jsonEquals(new JSONArray("[1]"), new JSONArray("[1,1]")));
        assertFalse(JsonUtil.jsonEquals(new JSONObject("{\"a\":{\"b\":1}}"), new JSONObject("{\"a\":{\"b\":2}}")));
        assertFalse(ObjectComparator.deepEquals(Map.of("a", 1), null));
    }

    @Test
    public void viewChangeGroupsReadBackTheSame() throws Exception {
        // Segments under "" (both table entries), every other key is an item.
        JSONArray groups = new JSONArray("[{\"\":[{\"seg\":\"a\"}],\"color\":\"red\",\"text\":\"hi\"},{\"\":[]}]");
        List<ConfigGroup> parsed = ConfigGroup.listFromJson(groups);
        assertEquals(2, parsed.size());
        assertEquals(2, parsed.get(0).items.size());
        assertEquals(Collections.singletonList(new Segment(Map.of("seg", "a"))), parsed.get(0).segments);
        assertTrue(parsed.get(1).items.isEmpty());
        assertEquals(2, ConfigGroup.flattenItems(parsed).size());
        assertTrue(JsonUtil.jsonEquals(groups, ConfigGroup.toJsonArray(parsed)));
        // A group without its segments list is rejected.
        assertThrows(JSONException.class, () -> ConfigGroup.listFromJson(new JSONArray("[{\"color\":\"red\"}]")));
    }

    @Test
    public void payloadsKeepOnlyTheirLastValueUnderTheBlankKey() throws Exception {
        assertEquals(Map.of("", "details"), new ErrorMap(null, "PARSE_FAILURE", "details"));

        PreferenceEntry<JSONObject> entry = new PreferenceEntry<>();
        entry.callback = new ConfigLoader.StateValue(null, null, false);
        assertEquals(Map.of("", "bad"), new ValueErrorMap(null, entry, new JSONException("bad")));

        Payload payload = new Payload();
        payload.groups = Collections.emptyList();
        payload.status = "ok";
        payload.details = 7;
        assertEquals("{\"\":7}", new PayloadJson(payload).toString());

        ApptimizeVar<Integer> var = new ApptimizeVar<>("count", "int", null, "dynamic", 5);
        assertEquals("{\"\":5}", new VariableJson(null, var, "int", 5).toString());
        assertEquals("{\"\":null}", new VariableJson(null, var, "int", null).toString());

        // Property converters used with the view changes.
        assertEquals("", new StringHandler().toSource(null));
        assertEquals(Float.valueOf(3f), new FloatConverter().toTarget(3L));
    }
}

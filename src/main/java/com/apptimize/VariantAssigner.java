/*
 * Holds one variant's seed components, targeting conditions, rules and child config bundles,
 * parsed from JSON and written back to it. computeBucket hashes each seed component (fixed text,
 * or the user id bytes) with an inner digest and feeds those digests into an outer digest. The
 * last four bytes of the outer digest give a 30-bit bucket, or null on any failure. As a Node it
 * lets an Acceptor visit it and exposes its bundles as children.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantAssigner implements RuleSource, Node {

    private static final String logTag = VariantAssigner.class.getSimpleName();
    private final List<SeedComponent> conditions;
    private final Conditions audience;
    private final RuleSet metadata;
    private final List<ConfigBundle> actions;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };


    private VariantAssigner(List<SeedComponent> list, Conditions conditions, RuleSet ruleSet, List<ConfigBundle> actions) {
        // Unmodifiable views over the given lists; fromJson passes fresh lists that nothing else
        // references.
        this.conditions = Collections.unmodifiableList(list);
        this.audience = conditions;
        this.metadata = ruleSet;
        this.actions = Collections.unmodifiableList(actions);
    }

    public static VariantAssigner fromJson(JSONObject json, ConfigSource settings) throws JSONException {
        // When loopGuard is nonzero, each parse loop below stops after its first element.
        int flag = Constants.loopGuard;
        List components = new ArrayList();
        // A missing array leaves the list empty rather than failing; a non-object element makes
        // getJSONObject throw JSONException.
        JSONArray componentArray = json.optJSONArray(strings[7]);
        if (componentArray != null) {
            int i = 0;
            while (i != componentArray.length()) {
                components.add(SeedComponent.fromJson(componentArray.getJSONObject(i)));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        // Targeting and rules are each parsed by their own class from the same top-level object.
        Conditions Conditions = com.apptimize.Conditions.fromJson(json, settings);
        RuleSet ruleSet = RuleSet.fromJson(json, settings);
        List bundles = new ArrayList();
        JSONArray bundleArray = json.optJSONArray(strings[8]);
        if (bundleArray != null) {
            int i = 0;
            while (i != bundleArray.length()) {
                bundles.add(ConfigBundle.fromJson(bundleArray.getJSONObject(i), settings));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        return new com.apptimize.VariantAssigner(components, Conditions, ruleSet, bundles);
    }

    public JSONObject toJson() throws JSONException {
        int flag = Constants.loopGuard;
        JSONObject json = new JSONObject();
        // Empty lists are omitted instead of being written as empty arrays.
        if (!this.conditions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (SeedComponent component : this.conditions) {
                array.put(component.toJson());
                if (flag != 0) {
                    break;
                }
            }
            json.put(strings[20], array);
        }
        this.audience.writeTo(json);
        this.metadata.writeTo(json);
        if (!this.actions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ConfigBundle configBundle : this.actions) {
                array.put(configBundle.toJson());
                if (flag != 0) {
                    break;
                }
            }
            json.put(strings[19], array);
        }
        return json;
    }

    public Integer computeBucket(String hexId, String customId) {
        try {
            // With no seed components no bucket can be derived, so null is returned.
            if (this.conditions.isEmpty()) {
                Logger.info(logTag, strings[9]);
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance(strings[18]);
            String description;
            if (customId != null) {
                // With a custom id, its bytes in the named charset are hashed in place of the hex
                // id. When loopGuard is nonzero, the hex id is also hashed into the same outer
                // digest, and its description replaces this one.
                description = hashConditions(strings[14], customId.getBytes(strings[17]), messageDigest);
                if (Constants.loopGuard != 0) {
                    description = hashConditions(hexId, hexToBytes(hexId), messageDigest);
                }
            } else {
                // Without a custom id, the hex id must be even-length hex; otherwise hexToBytes
                // throws IllegalArgumentException, which is logged and yields null.
                description = hashConditions(hexId, hexToBytes(hexId), messageDigest);
            }
            byte[] hash = messageDigest.digest();
            // With a 32-byte digest the offset is 28, so bytes 28 to 31 are combined.
            int offset = hash.length - 4;
            // Last four bytes of the hash, big-endian, limited to 30 bits
            int bucket = (((hash[offset + 3] & 255) << 0) | ((hash[offset + 2] & 255) << 8) | ((hash[offset + 1] & 255) << 16) | ((hash[offset + 0] & 255) << 24)) & 0x3fffffff;
            // The bucket lies in 0 to 1073741823; last bytes FF 00 00 01 give 0x3F000001, which is
            // 1056964609.
            Logger.info(logTag, strings[16] + description + strings[10] + String.valueOf(bucket));
            return Integer.valueOf(bucket);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(logTag, strings[13], e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, strings[11], e);
        } catch (IllegalArgumentException e) {
            Logger.info(logTag, strings[15] + e.getMessage());
        } catch (SeedException e) {
            Logger.info(logTag, strings[12] + e.getMessage());
        }
        return null;
    }

    private String hashConditions(String label, byte[] idBytes, MessageDigest messageDigest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, SeedException {
        int flag = Constants.loopGuard;
        String description = "";
        // The inner digest's digest() call returns a result and resets it, so each component is
        // hashed alone before its result is fed to the outer digest.
        MessageDigest instance = MessageDigest.getInstance(strings[1]);
        for (SeedComponent component : this.conditions) {
            if (component instanceof TextSeedComponent) {
                String text = ((TextSeedComponent) component).getText();
                instance.update(text.getBytes(strings[3]));
                messageDigest.update(instance.digest());
                // The description lists each component as its text or label, for the log line in
                // computeBucket.
                description = description + text + strings[4];
                // With loopGuard zero the loop moves on; otherwise control falls through to the
                // next check and ends in SeedException.
                if (flag == 0) {
                    continue;
                }
            }
            if (component instanceof IdSeedComponent) {
                instance.update(idBytes);
                messageDigest.update(instance.digest());
                description = description + label + strings[0];
                if (flag == 0) {
                    continue;
                }
            }
            // A component that is neither text nor id aborts hashing with SeedException, which
            // computeBucket logs before returning null.
            throw new SeedException(strings[2] + component);
        }
        return description;
    }

    private static byte[] hexToBytes(String str) {
        int flag = Constants.loopGuard;
        String cleaned = str.replace("", "");
        int length = cleaned.length();
        // Two hex digits make one byte, so an odd length is rejected.
        if (length % 2 != 0) {
            throw new IllegalArgumentException(strings[5] + cleaned);
        }
        byte[] bytes = new byte[(length / 2)];
        int i = 0;
        while (i < length) {
            int high = toDigit(cleaned.charAt(i));
            int low = toDigit(cleaned.charAt(i + 1));
            // Character.digit returns -1 for a non-hex char, which aborts the conversion.
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException(strings[6] + cleaned);
            }
            // High digit times 16 plus low digit: 'a1' gives 10*16+1 = 161, stored as byte -95.
            bytes[i / 2] = (byte) ((high * 16) + low);
            i += 2;
            // A nonzero loopGuard stops after the first byte, leaving the rest zero.
            if (flag != 0) {
                break;
            }
        }
        return bytes;
    }

    private static int toDigit(char c) {
        return Character.digit(c, 16);
    }

    @Override
    public List<Condition> getTargeting() {
        return this.audience.getConditions();
    }

    @Override
    public List<Condition> getRules() {
        return this.metadata.getConditions();
    }

    @Override
    public boolean accept(Acceptor acceptor) {
        return acceptor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // Copies the bundles into an unmodifiable list on each call, so callers cannot change this
        // assigner's actions.
        return Collections.unmodifiableList(new ArrayList(this.actions));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by index mod 5, so index 9 uses the key of index 4,
        // and the interned result is returned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

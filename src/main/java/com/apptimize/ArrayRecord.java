/*
 * Holds a limit, a set of ids and a list of filters taken from a FilterBuilder, and writes them
 * into a JSON object when the Debug base class calls putFields. A static block builds the key for
 * the filter array once, at class load. A filter is written only when neither of its ids is -1,
 * and the array is left out when no filter qualifies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArrayRecord extends Debug {
    private static final String arrayKey;
    private final Set<Long> ids;
    private final int limit;
    private final List<Filter> entries;

    static {
        // Decodes the key string.
        char[] chars = "".toCharArray();
        int i = 0;
        for (int length = chars.length; length > i; length = length) {
            // Each character is XORed with one of five values, chosen by its position modulo 5.
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 34 : 107 : 4 : 113 : 13));
            i++;
        }
        arrayKey = new String(chars).intern();
    }

    public static FilterBuilder<?> create() {
        return new EventBuilder(RecordType.ARRAY_RECORD);
    }

    protected ArrayRecord(FilterBuilder<?> builder) {
        super(builder);
        this.limit = FilterBuilder.limitOf(builder);
        // Copying into a HashSet merges duplicate ids, and the unmodifiable wrapper stops callers
        // from changing the set.
        this.ids = Collections.unmodifiableSet(new HashSet<>(FilterBuilder.idsOf(builder)));
        this.entries = new ArrayList<>(FilterBuilder.filtersOf(builder));
    }

    @Override // com.apptimize.Debug
    protected void putFields(JSONObject object) throws JSONException {
        int flag = Debug.loopFlag;
        object.put("", this.limit);
        object.put("", new JSONArray(this.ids));
        JSONArray list = new JSONArray();
        for (Filter filter : this.entries) {
            // Filters whose primary or secondary id is -1 are skipped.
            if (filter.getPrimaryId() != -1L && filter.getSecondaryId() != -1L) {
                list.put(filter.toJson());
            }
            // When the shared loop flag is nonzero, only the first filter is examined.
            if (flag != 0) {
                break;
            }
        }
        // The filter array is added only if at least one filter passed the id check.
        if (list.length() > 0) {
            object.put(arrayKey, list);
        }
    }
}

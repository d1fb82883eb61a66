/*
 * Parses a targeting condition from JSON, evaluates it against an EvalScope and writes it back to
 * JSON. fromJson picks a value source and a Comparison, maps the Comparison to a ValueKind through
 * operatorsByType, and builds the targeting value in the shape that kind needs. evaluate then
 * dispatches on that kind: it resolves the actual value from the source and compares it, recurses
 * into sub-conditions, or tests attributes and groups. Results use three states, where null means
 * "cannot be evaluated" and passes up through composites. A separate path builds URL keys from
 * attribute sources, substituting scope parameters into URL templates.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic condition that matches a state.
 * <p>
 * This can be a simple test of a static value, test of a dynamic attribute, or composition of sub-conditions.
 */
public class Condition {
    // Encoded string table, decoded once when the class loads.
    static final String[] STRINGS = new String[90];

    static {
        // Each entry goes through decode when the class loads, and code below reads STRINGS only
        // by fixed index. The 90 entries fill all 90 slots, so indexes 0 to 89 are all set before
        // any method runs.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Derived from type by operatorFor. It picks the evaluate branch and fixes the runtime shape
     * of value.
     */
    private final ValueKind operator;
    /**
     * Where the actual value comes from. It is null when the JSON names no source, and evaluate
     * then returns null for the value-based kinds.
     */
    private final ValueSource valueSource;
    private final Comparison type;
    /**
     * Targeting value, shaped by operator: List<Condition> for CONDITION_LIST, List<Object> for
     * REAL_LIST, Set<String> for STRING_SET, Map for STRING_MAP, and a String or Number for NUMBER
     * and STRING. Any of these may be null when the JSON lacked it.
     */
    private final Object value;
    /**
     * Kept so that sub-conditions and ContextSource instances built in fromJson share the same
     * ConfigSource.
     */
    private final ConfigSource context;

    private static final String TAG = Condition.class.getSimpleName();

    /**
     * XORs each character with one of five masks chosen by position modulo 5, so positions 0, 5
     * and 10 share a mask and position 7 uses the third. Applying XOR twice with the same mask
     * restores the character, so one routine serves both directions. The result is interned so
     * that equal table entries share one String instance.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a condition by parsing a JSON object.
     *
     * @param data JSON data describing a condition.
     * @return A parsed Condition object.
     */
    public static Condition fromJson(final JSONObject data, final ConfigSource context) throws JSONException {
        // Each source key is checked in turn, and a later key overwrites the source set by an
        // earlier one. The check at the end of this method rejects JSON that names more than one,
        // so a valid condition ends up with exactly one source or none.
        ValueSource valueSource = null;
        final String literal = data.optString(STRINGS[84], null);
        if (literal != null) {
            valueSource = new LiteralSource(literal);
        }
        final String variable = data.optString(STRINGS[83], null);
        if (variable != null) {
            valueSource = new VariableSource(variable);
        }
        final String function = data.optString(STRINGS[85], null);
        if (function != null) {
            valueSource = new FunctionSource(function);
        }
        final String contextName = data.optString(STRINGS[80], null);
        if (contextName != null) {
            valueSource = new ContextSource(contextName, context);
        }
        final String attribute = data.optString(STRINGS[86], null);
        if (attribute != null) {
            valueSource = new AttributeSource(attribute);
        }
        // An unknown type string yields NOT_PARSEABLE. It has no entry in operatorsByType, so
        // operatorFor gives NOT_SUPPORTED and evaluate will return null.
        final Comparison type = parseType(data.optString(STRINGS[81]));
        final ValueKind operator = operatorFor(type);
        final Object value;
        if (operator == ValueKind.CONDITION_LIST) {
            // Sub-conditions are parsed recursively with the same context. An entry that fails
            // becomes a null slot instead of aborting the parent, so positions are kept and toJson
            // can write the slot back as JSON null.
            final JSONArray subList = data.optJSONArray(STRINGS[75]);
            if (subList == null) {
                value = null;
            }
            else {
                final List<Condition> conditions = new ArrayList<>();
                for (int i = 0; i != subList.length(); i++) {
                    try {
                        conditions.add(Condition.fromJson(subList.getJSONObject(i), context));
                    }
                    catch (Exception e) {
                        // Unparseable condition; insert NULL so values keep same index.
                        conditions.add(null);
                    }
                }
                // Wrapped unmodifiable so evaluation and serialization can share the list without
                // copying.
                value = Collections.unmodifiableList(conditions);
            }
        }
        else if (operator == ValueKind.REAL_LIST) {
            // Only String and Number elements are kept. JSON nulls and other types such as nested
            // objects become null slots, which make evaluateInList return null unless another
            // element matches first.
            final JSONArray subList = data.optJSONArray(STRINGS[87]);
            if (subList == null) {
                value = null;
            }
            else {
                final List<Object> realList = new ArrayList<>();
                for (int i = 0; i != subList.length(); ++i) {
                    if (subList.isNull(i)) {
                        realList.add(null);
                    }
                    else {
                        final Object element = subList.get(i);
                        if ((element instanceof String)|| (element instanceof Number)){
                            realList.add(subList.get(i));
                        }
                        else {
                            realList.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(realList);
            }
        }
        else if (operator == ValueKind.STRING_SET && type == Comparison.INTERSECTS) {
            final JSONArray subList = data.optJSONArray(STRINGS[78]);
            if (subList == null) {
                value = null;
            }
            else {
                final Set<String> strings = new HashSet<>();
                for (int i = 0; i != subList.length(); ++i) {
                    if (subList.isNull(i)) {
                        strings.add(null);
                    }
                    else {
                        final Object element = subList.get(i);
                        if (element instanceof String) {
                            strings.add((String)subList.get(i));
                        }
                        else if (element instanceof Integer || element instanceof Number) {
                            // Numbers are stored in their string form.
                            strings.add(subList.get(i).toString());
                        }
                        else {
                            strings.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(strings);
            }
        }
        else if (operator == ValueKind.STRING_MAP && type == Comparison.SEGMENT_MATCH) {
            final JSONObject subMap = data.optJSONObject(STRINGS[76]);
            if (subMap == null) {
                value = null;
            }
            else {
                // Every map value is cast to String for the Segment comparison done later in
                // evaluateMapMatch.
                value = Collections.unmodifiableMap(Bootstrapper.castValues(JsonUtil.toMap(subMap), String.class));
            }
        }
        else if (operator == ValueKind.NUMBER || operator == ValueKind.STRING){
            if (data.isNull(STRINGS[79])) {
                value = null;
            }
            else {
                final Object finalValue = data.get(STRINGS[89]);
                // Booleans and nested JSON are dropped to null here, so a NUMBER condition can
                // only target a String or Number.
                if (finalValue instanceof String || finalValue instanceof Number) {
                    value = finalValue;
                }
                else {
                    value = null;
                }
            }
        }
        else {
            // Every ValueKind other than NOT_SUPPORTED has its own branch above, so only
            // unsupported types reach here. The raw value is kept as-is so toJson can still write
            // it back.
            Logger.debug(TAG, STRINGS[88]);
            value = data.opt(STRINGS[82]);
        }
        // The check runs after the value has been parsed, so a condition with two sources fails as
        // a whole even when its value was valid.
        if (Bootstrapper.countNonNull(literal, variable, function, contextName, attribute) > 1) {
            throw new JSONException(STRINGS[77]);
        }
        return new Condition(operator, valueSource, type, value, context);
    }

    /**
     * Serializes this Condition object into JSON data.
     * <p>
     * This can later be passed to fromJson to deserialize.
     *
     * @return A JSON object representing a condition.
     */
    public JSONObject toJson() throws JSONException {
        // Mirrors fromJson: the value source writes its own key, then the type name and the value
        // go under a key picked by operator. A null value writes no value key.
        final JSONObject json = new JSONObject();
        if (valueSource != null) {
            valueSource.writeTo(json);
        }
        json.put(STRINGS[55], typeName(type));
        if (value != null) {
            if (operator == ValueKind.CONDITION_LIST) {
                final List<Condition> conditions = (List<Condition>)value;
                final JSONArray value = new JSONArray();
                for (Condition condition: conditions) {
                    if (condition == null) {
                        // JSONObject.NULL keeps the slot of a sub-condition that failed to parse,
                        // so a reparse sees the same positions.
                        value.put(JSONObject.NULL);
                    }
                    else {
                        value.put(condition.toJson());
                    }
                }
                json.put(STRINGS[54], value);
            }
            else if (operator == ValueKind.REAL_LIST) {
                //noinspection unchecked
                final List<Object> strings = (List<Object>)value;
                final JSONArray jsonArray = new JSONArray();
                for (Object s : strings) {
                    jsonArray.put(s);
                }
                json.put(STRINGS[52], jsonArray);
            }
            else if (operator == ValueKind.STRING_SET) {
                final Set<Object> strings = (Set<Object>)value;
                final JSONArray jsonArray = new JSONArray();
                for (Object s : strings) {
                    jsonArray.put(s);
                }
                json.put(STRINGS[51], jsonArray);
            }
            else if (operator == ValueKind.STRING_MAP && type == Comparison.SEGMENT_MATCH) {
                @SuppressWarnings("unchecked") final Map<String, Object> values = (Map<String, Object>)value;
                json.put(STRINGS[50], new JSONObject(values));
            }
            else {
                // NUMBER, STRING and NOT_SUPPORTED values, a String, Number or raw JSON value, are
                // written unchanged.
                json.put(STRINGS[53], value);
            }
        }
        return json;
    }

    /**
     * Serializes an array list of conditions into an array list of JSON objects
     *
     * @param conditions a list of conditions
     * @return a JSONArray
     */
    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException {
        // The list must hold no null entries, since toJson is called on each element.
        final JSONArray jsonArray = new JSONArray();
        for (final Condition condition : conditions) {
            jsonArray.put(condition.toJson());
        }
        return jsonArray;
    }

    /**
     * Serializes this Condition into JSON data with the "resolved" internal value from evaluation within a given scope.
     *
     * @return A JSON object representing a condition with its resolved internal "value"
     */
    public JSONObject toJsonResolved(EvalScope scope) throws JSONException {
        // Only NUMBER and REAL_LIST conditions carry a resolvable scalar worth reporting. The rest
        // return null, and toResolvedJsonArray skips them.
        if (operator != ValueKind.NUMBER && operator != ValueKind.REAL_LIST) {
            return null;
        }
        JSONObject json = toJson();
        // Resolving here has the same side effect as during evaluate: a source that resolves to
        // null is told so through reportMissing.
        json.put(STRINGS[68], valueSource == null ? null : resolveValue(scope));
        return json;
    }

    /**
     * A utility method to evaluate and return only the conditions that evaluate to true given a
     * list of conditions and evaluation scope.
     * @param  List<Condition> conditions
     * @param  EvalScope scope
     * @return a subset of conditions that evaluate to true.
     */
    public static Set<Condition> filterMatching(final List<Condition> conditions, EvalScope scope) {
        // Only conditions that evaluate to exactly true are kept, so both false and null results
        // are excluded. Condition defines no equals or hashCode, so the set compares by identity
        // and only repeats of the same instance collapse.
        final Set<Condition> ret = new HashSet<Condition>();
        for (final Condition condition : conditions) {
            final Boolean val = condition.evaluate(scope);
            if (val != null && val) {
                ret.add(condition);
            }
        }
        return ret;
    }

    /**
     * A utility method to evaluate and return only the conditions that evaluate to false given a
     * list of conditions and evaluation scope.
     * @param  List<Condition> conditions
     * @param  EvalScope scope
     * @return a subset of conditions that evaluate to false.
     */
    public static Set<Condition> filterNonMatching(final List<Condition> conditions, EvalScope scope) {
        // Computed as the full set minus the matching set, so the result holds conditions that
        // evaluated to false or to null. Each condition is evaluated once, inside filterMatching.
        final Set<Condition> conditionsSet = new HashSet<Condition>(conditions);
        final Set<Condition> matchingConditionsSet = filterMatching(conditions, scope);
        conditionsSet.removeAll(matchingConditionsSet);
        return conditionsSet;
    }

    /**
     * A utility method to serialize a collection of conditions, with their resolved values given a scope.
     * @param  Collection<Condition> conditions
     * @param  EvalScope scope
     * @return a JSONArray of conditions with their resolved values.
     */
    public static JSONArray toResolvedJsonArray(Collection<Condition> conditions, EvalScope scope) throws JSONException {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject jsonCondition = condition.toJsonResolved(scope);
            if (jsonCondition != null) {
                json.put(jsonCondition);
            }
        }
        return json;
    }

    /**
     * Evaluates a condition in the given scope.
     *
     * @param scope Provides access to global SDK state needed for evaluation.
     * @return true if the condition matches, false if it does not, or null if the match can not be evaluated.
     */
    public Boolean evaluate(EvalScope scope) {
        // Dispatches on operator. Value-based kinds resolve the actual value first, CONDITION_LIST
        // recurses into sub-conditions, and STRING tests attributes or groups directly.
        if (operator == ValueKind.NOT_SUPPORTED) {
            Logger.debug(TAG, STRINGS[42]);
            return null;
        }
        else if (operator == ValueKind.NUMBER || operator == ValueKind.REAL_LIST || operator == ValueKind.STRING_MAP || operator == ValueKind.STRING_SET) {
            final boolean exists;
            if (valueSource != null) {
                // The source's existence flag is read before resolving and passed on as the flag
                // argument of the comparison helpers.
                exists = valueSource.exists(scope);
            }
            else {
                Logger.warn(TAG, STRINGS[44]);
                return null;
            }
            final Object resolvedValue = resolveValue(scope);
            // An actual value that could not be resolved makes the whole test indeterminate,
            // whatever the comparison.
            if (resolvedValue == null) {
                return null;
            }
            if (operator == ValueKind.NUMBER) {
                return evaluateSimple(resolvedValue, exists);
            }
            else if (operator == ValueKind.REAL_LIST) {
                return evaluateInList(resolvedValue, exists);
            }
            else if (operator == ValueKind.STRING_SET) {
                return evaluateIntersects(resolvedValue);
            }
            else  {
                return evaluateMapMatch(resolvedValue);
            }
        }
        else if (operator == ValueKind.CONDITION_LIST) {
            return evaluateComposite(scope);
        }
        else if (operator == ValueKind.STRING) {
            // STRING conditions ignore valueSource; value itself names what is looked up in the
            // scope.
            return evaluateAttribute(scope.attributes(), scope.groups());
        }
        else {
            Logger.severe(TAG, STRINGS[43] + operator);
            return null;
        }
    }

    /**
     * Private, so fromJson is the only way to build a condition and operator always agrees with
     * type.
     */
    private Condition(final ValueKind operator, final ValueSource valueSource, final Comparison type, final Object value, final ConfigSource context) {
        this.operator = operator;
        this.valueSource = valueSource;
        this.type = type;
        this.value = value;
        this.context = context;
    }

    /**
     * Guards against being called for another kind, because value is only a scalar for NUMBER.
     */
    private Boolean evaluateSimple(Object actualValue, boolean exists) {
        if (operator != ValueKind.NUMBER) {
            throw new IllegalStateException();
        }

        if (actualValue == null) {
            Logger.debug(TAG, STRINGS[71]);
            return null;
        }
        return compareValues(actualValue, type, value, exists);
    }

    /**
     * Returns null whenever the two values cannot be compared. The flag is forwarded as
     * compareStrings' matchCase argument and so selects between case-insensitive equality and
     * version-ordered comparison.
     */
    private static Boolean compareValues(final Object actualValue, final Comparison type, final Object value,
                                         final boolean allowDecimals) {
        if (actualValue == null) {
            return null;
        }
        Object actualValue1 = actualValue;
        Object value1 = value;

        // Special case: number vs string should attempt conversion of the string to a number.
        if (actualValue1 instanceof Number && value1 instanceof String) {
            try {
                value1 = Double.valueOf((String)value1);
            }
            catch (NumberFormatException ex) {
                // Ignore; values stay as-is.
            }
        }
        // The reverse case: actual "42" against target 42 is parsed to 42.0. An unparseable actual
        // such as "abc" stays a String and then fails the type check below, giving null.
        if (actualValue1 instanceof String && value1 instanceof Number) {
            try {
                actualValue1 = Double.valueOf((String)actualValue1);
            }
            catch (NumberFormatException ex) {
                // Ignore; values stay as-is.
            }
        }

        if (actualValue1 instanceof String) { // String v string comparison.
            if (value1 == null) {
                Logger.error(TAG, STRINGS[37]);
                return null;
            }
            if (!(value1 instanceof String)) {
                Logger.error(TAG, STRINGS[36] + value1 + STRINGS[29] + value1.getClass() + STRINGS[38]);
                return null;
            }
            return compareStrings((String)actualValue1, type, (String)value1, allowDecimals);
        }
        else if (actualValue1 instanceof Number) { // Number v number comparison.
            if (value1 == null) {
                Logger.error(TAG, STRINGS[31]);
                return null;
            }
            if (!(value1 instanceof Number)) {
                Logger.error(TAG, STRINGS[39] + value1 + STRINGS[30] + value1.getClass() + STRINGS[34]);
                return null;
            }
            return compareNumbers(((Number)actualValue1).doubleValue(), type, ((Number)value1).doubleValue());
        }
        else if (actualValue1 instanceof Boolean && value1 == null) { // Boolean v null comparison.
            if (type != Comparison.IS_TRUE) {
                return null;
            }
            return (Boolean)actualValue1;
        }
        else if (actualValue1 instanceof Boolean && value1 instanceof String) { // Boolean comparison.
            final boolean parsedValue;
            // The target string must equal one of two fixed table entries to be read as true or
            // false. Any other text makes the comparison indeterminate.
            if (value1.equals(STRINGS[35])) {
                parsedValue = true;
            }
            else if (value1.equals(STRINGS[32])) {
                parsedValue = false;
            }
            else {
                Logger.error(TAG, STRINGS[33] + value1);
                return null;
            }
            return compareBooleans((Boolean)actualValue1, type, parsedValue);
        }

        return null;
    }

    /**
     * Booleans support only EQUAL. Any ordering or inequality type logs an error and returns null.
     */
    private static Boolean compareBooleans(final boolean actualValue, final Comparison type, final boolean targetingValue) {
        Logger.verbose(TAG, STRINGS[25] + typeName(type) + STRINGS[27] + actualValue + STRINGS[24] + targetingValue);
        if (type == Comparison.EQUAL) {
            return actualValue == targetingValue;
        }
        else {
            Logger.error(TAG, STRINGS[26] + type);
            return null;
        }
    }

    /**
     * Uses a tolerance of 1e-08. For example, 1.000000001 against 1 differs by 1e-09, so EQUAL is
     * true and GREATER_THAN false. At a difference of exactly 1e-08 both EQUAL and NOT_EQUAL are
     * false. A NaN operand makes every comparison false.
     */
    private static Boolean compareNumbers(final double actualValue, final Comparison type, final double targetingValue) {
        Logger.verbose(TAG, STRINGS[74] + typeName(type) + STRINGS[73] + actualValue + STRINGS[72] + targetingValue);
        final double difference = actualValue - targetingValue;
        final double differenceThreshold = 1e-08;
        if (type == Comparison.EQUAL) {
            return Math.abs(difference) < differenceThreshold;
        }
        else if (type == Comparison.NOT_EQUAL) {
            return Math.abs(difference) > differenceThreshold;
        }
        else if (type == Comparison.GREATER_THAN) {
            return difference > differenceThreshold;
        }
        else if (type == Comparison.GREATER_THAN_OR_EQUAL) {
            return difference > -differenceThreshold;
        }
        else if (type == Comparison.LESS_THAN) {
            return difference < -differenceThreshold;
        }
        else if (type == Comparison.LESS_THAN_OR_EQUAL) {
            return difference < differenceThreshold;
        }
        return null;
    }

    /**
     * REGEX and NOT_REGEX are handled first whatever the flag, and both match case-insensitively.
     * When the flag is false only EQUAL and NOT_EQUAL are answered, case-insensitively. When it is
     * true all six ordering types go through compareVersions.
     */
    private static Boolean compareStrings(final String actualValue, final Comparison type, final String targetingValue,
                                   final boolean matchCase) {
        Logger.verbose(TAG, STRINGS[58] + typeName(type) + STRINGS[56] + actualValue + STRINGS[57] + targetingValue);
        if (type == Comparison.REGEX) {
            return matchesRegex(actualValue, targetingValue);
        }
        else if (type == Comparison.NOT_REGEX) {
            final Boolean matches = matchesRegex(actualValue, targetingValue);
            // An invalid regex stays indeterminate, so NOT_REGEX does not turn a failed compile
            // into a match.
            if (matches == null) {
                return null;
            }
            else {
                return !matches;
            }
        }
        if (!matchCase) {
            if (type == Comparison.EQUAL) {
                return actualValue.toLowerCase().equals(targetingValue.toLowerCase());
            }
            else if (type == Comparison.NOT_EQUAL) {
                return !actualValue.toLowerCase().equals(targetingValue.toLowerCase());
            }
            else {
                return null;
            }
        }

        // compareVersions parses each matched piece with Integer.parseInt. A piece that is not an
        // int, or overflows it, throws, and the result becomes null.
        try {
            if (type == Comparison.EQUAL) {
                return compareVersions(actualValue, targetingValue) == 0;
            }
            else if (type == Comparison.NOT_EQUAL) {
                return compareVersions(actualValue, targetingValue) != 0;
            }
            else if (type == Comparison.GREATER_THAN) {
                return compareVersions(actualValue, targetingValue) > 0;
            }
            else if (type == Comparison.GREATER_THAN_OR_EQUAL) {
                return compareVersions(actualValue, targetingValue) >= 0;
            }
            else if (type == Comparison.LESS_THAN) {
                return compareVersions(actualValue, targetingValue) < 0;
            }
            else if (type == Comparison.LESS_THAN_OR_EQUAL) {
                return compareVersions(actualValue, targetingValue) <= 0;
            }
            return null;
        }
        catch (final NumberFormatException ex) {
            Logger.exception(TAG,
                    STRINGS[59],
                    ex);
            return null;
        }
    }

    /**
     * The pattern is compiled on every call. matches() requires the whole actual string to match,
     * not only a substring, and a pattern that fails to compile gives null.
     */
    private static Boolean matchesRegex(final String actualValue, final String targetingRegex) {
        try {
            final Matcher matcher = Pattern.compile(targetingRegex, Pattern.CASE_INSENSITIVE).matcher(actualValue);
            return matcher.matches();
        }
        catch (PatternSyntaxException ex) {
            Logger.notice(TAG, STRINGS[17] + targetingRegex);
            return null;
        }
    }

    /**
     * Compiled once when the class loads, from a pattern string that also goes through decode.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Compares the two strings piece by piece, where the pieces are the successive matches of
     * versionPattern, each parsed as an int. A side with no piece left counts as 0, so segments
     * [1, 2] and [1, 2, 0] compare equal, while [1, 3] is greater than [1, 2, 9].
     */
    static int compareVersions(final String version1, final String version2) {
        final Matcher matcher1 = versionPattern.matcher(version1);
        final Matcher matcher2 = versionPattern.matcher(version2);
        boolean hasNext1 = true;
        boolean hasNext2 = true;
        // The loop runs until both matchers are exhausted, and it returns at the first unequal
        // pair.
        while (hasNext1 || hasNext2) {
            int value1 = 0;
            hasNext1 = matcher1.find();
            if (hasNext1)
                value1 = Integer.parseInt(matcher1.group());

            int value2 = 0;
            hasNext2 = matcher2.find();
            if (hasNext2) value2 = Integer.parseInt(matcher2.group());

            if (value1 < value2) {
                return -1;
            }
            else if (value1 > value2) {
                return 1;
            }
        }
        // Equal values
        return 0;
    }

    /**
     * Any null element, or any element whose comparison is indeterminate, makes the result null
     * unless a later element matches. For example, targets [null, 5] against actual 5 give true,
     * while [null, 7] against 5 give null.
     */
    private Boolean evaluateInList(final Object actualValue, final boolean exists) {
        // Returns null if the test can't be evaluated; otherwise true if one of the targeting
        // values match, otherwise false.
        if (operator != ValueKind.REAL_LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        //noinspection unchecked
        final List<Object> possibleValues = (List<Object>)value;
        if (actualValue == null) {
            Logger.debug(TAG, STRINGS[1]);
            return null;
        }
        Logger.verbose(TAG, STRINGS[3] + typeName(type) + STRINGS[7] + actualValue + STRINGS[4] + possibleValues);

        Boolean anyMatch = Boolean.FALSE;
        for (final Object val : possibleValues) {
            if (val == null) {
                anyMatch = null;
                Logger.verbose(TAG, STRINGS[5] + actualValue + STRINGS[2]);
            }
            else if (actualValue.equals(val)) {
                anyMatch = Boolean.TRUE;
                Logger.verbose(TAG, STRINGS[0] + actualValue + STRINGS[6] + val);
                break;
            }
            else {
                final Boolean compared = compareValues(actualValue, Comparison.EQUAL, val, exists);
                if (compared == null) {
                    anyMatch = null;
                }
                else if (compared) {
                    anyMatch = Boolean.TRUE;
                    break;
                }
            }
        }
        if (anyMatch == null) {
            // Can't resolve the value; treat it as null so we propagate failure to resolve.
            return null;
        }
        // Negation is applied only after the indeterminate case has been ruled out, so
        // NOT_LIST_CONTAINS never turns null into true.
        if (type == Comparison.NOT_LIST_CONTAINS) {
            return !anyMatch;
        }
        else if (type == Comparison.LIST_CONTAINS) {
            return anyMatch;
        }
        // Unknown operator type.
        return null;
    }

    /**
     * The actual value must be a Set of strings. The target set is copied before retainAll, so the
     * shared unmodifiable value is not touched. For example, targets {"a", "b"} against actual
     * {"b"} give true, and an empty actual set gives false.
     */
    private Boolean evaluateIntersects(final Object actualValue) {
        // Returns null if the test can't be evaluated; otherwise true if one of the targeting
        // values match, otherwise false.
        if (operator != ValueKind.STRING_SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked") final Set<String> possibleValues = (Set<String>)value;
        if (actualValue == null) {
            Logger.debug(TAG, STRINGS[11]);
            return null;
        }
        Logger.verbose(TAG, STRINGS[12] + typeName(type) + STRINGS[10] + actualValue + STRINGS[13] + possibleValues);

        @SuppressWarnings("unchecked") final Set<String> actualStrings = (Set<String>)actualValue;
        final Set<String> intersection = new HashSet<>(possibleValues);
        intersection.retainAll(actualStrings);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * The actual value is treated as a list of segment maps. The result is true as soon as the
     * query segment compares at or above one of them, and an empty list gives false.
     */
    private Boolean evaluateMapMatch(final Object actualValue) {
        // Returns null if the test can't be evaluated; otherwise true if any of the segments
        // compares at or above the targeting segment, otherwise false.
        if (operator != ValueKind.STRING_MAP) {
            throw new IllegalStateException();
        }
        if (type != Comparison.SEGMENT_MATCH) {
            Logger.warn(TAG, STRINGS[21] + type);
            return null;
        }
        if (value == null) {
            return null;
        }
        //noinspection unchecked
        final Map<String, Object> query = (Map<String, Object>)value;
        final List<Map<String, Object>> source = (List<Map<String, Object>>) actualValue;
        if (actualValue == null) {
            Logger.debug(TAG, STRINGS[20]);
            return null;
        }
        Logger.verbose(TAG, STRINGS[23] + typeName(type) + STRINGS[19] + actualValue + STRINGS[22] + query);

        final Segment querySegment = new Segment(query);
        for (final Map<String, Object> mapSegment : source) {
            final Segment sourceSegment = new Segment(mapSegment);
            // A fresh ComparisonOptions is built for each comparison, so every source segment is
            // compared with default options.
            if (querySegment.compare(sourceSegment, new ComparisonOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines sub-results with three-valued logic. A null slot, meaning a sub-condition that
     * failed to parse, counts the same as an indeterminate result.
     */
    private Boolean evaluateComposite(final EvalScope scope) {
        if (operator != ValueKind.CONDITION_LIST) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }
        final List<Condition> conditions = (List<Condition>)value;
        if (conditions.size() < 1) {
            Logger.info(TAG, STRINGS[61]);
            return null;
        }
        // A false short-circuits to false. Otherwise any unknown leaves null, so [true, null,
        // false] gives false while [true, null] gives null.
        if (type == Comparison.ALL_MATCH) {
            Boolean accum = Boolean.TRUE;
            for (final Condition condition : conditions) {
                if (condition == null) {
                    accum = null;
                    continue;
                }
                final Boolean match = condition.evaluate(scope);
                if (match == null) {
                    accum = null;
                    continue;
                }
                if (!match) {
                    return Boolean.FALSE;
                }
            }
            return accum;
        }
        else if (type == Comparison.ANY_MATCH) {
            // The mirror case: a true short-circuits to true, and [false, null] gives null.
            Boolean accum = Boolean.FALSE;
            for (final Condition condition : conditions) {
                if (condition == null) {
                    accum = null;
                    continue;
                }
                final Boolean match = condition.evaluate(scope);
                if (match == null) {
                    accum = null;
                    continue;
                }
                if (match) {
                    return Boolean.TRUE;
                }
            }
            return accum;
        }
        else if (type == Comparison.NOT_MATCH) {
            // NOT_MATCH needs exactly one sub-condition and negates it only when it is
            // determinate.
            if (conditions.size() != 1) {
                Logger.severe(TAG, STRINGS[60]);
                return null;
            }
            final Condition condition = conditions.get(0);
            if (condition == null) {
                return null;
            }
            final Boolean match = condition.evaluate(scope);
            if (match == null) {
                return null;
            }
            return !match;
        }
        else if (type == Comparison.DOES_NOT_PARTIALLY_MATCH || type == Comparison.PARTIALLY_MATCHES) {
            if (conditions.size() != 1) {
                Logger.severe(TAG, STRINGS[62] + typeName(type) + STRINGS[63]);
                return null;
            }
            final Condition condition = conditions.get(0);
            if (condition == null) {
                // For the partial types, a missing or indeterminate sub-condition counts as no
                // partial match. It therefore never yields null here once the size check has
                // passed.
                return type == Comparison.DOES_NOT_PARTIALLY_MATCH;
            }
            final Boolean match = condition.evaluate(scope);
            if (match == null) {
                return type == Comparison.DOES_NOT_PARTIALLY_MATCH;
            }
            // A determinate result of the sub-condition counts as a partial match.
            return type != Comparison.DOES_NOT_PARTIALLY_MATCH;
        }
        else {
            // Can't match list in this mode.
            return null;
        }
    }

    /**
     * value is the attribute name or group namespace. When it is absent or not a String, each type
     * falls back to a fixed answer: MISSING-style types are true and PRESENT-style types are
     * false.
     */
    private Boolean evaluateAttribute(final AttributeStore attributes, final Map<String, Set<String>> groups) {
        // Returns null if the test can't be evaluated; otherwise the result of the attribute test.
        if (value != null && value instanceof String) {
            // The value names the attribute to test.
            if (type == Comparison.ATTRIBUTE_MISSING) {
                // MISSING is true both when the attribute is undefined and when it is defined but
                // its lookup yields null or throws.
                return lookupValue((String)value, attributes) == null;
            }
            else if (type == Comparison.ATTRIBUTE_PRESENT) {
                return lookupValue((String)value, attributes) != null;
            }
            else if (type == Comparison.ATTRIBUTE_DEFINED) {
                // DEFINED only asks whether the store has the key, so an attribute whose value is
                // null still counts as defined.
                return hasAttribute((String)value, attributes);
            }
            else if (type == Comparison.NS_GROUP_MISSING) {
                return !hasAttribute((String)value, attributes);
            }
            else if (type == Comparison.NS_GROUP_ASSIGNED) {
                // The NS_GROUP types read the scope's group map keyed by namespace, not the
                // attribute store.
                return isAssigned((String)value, groups);
            }
            else if (type == Comparison.NS_GROUP_EQUAL) {
                return !isAssigned((String)value, groups);
            }
            else {
                Logger.error(TAG, STRINGS[47] + typeName(type));
                return null;
            }
        }
        else {
            if (type == Comparison.ATTRIBUTE_MISSING || type == Comparison.NS_GROUP_MISSING || type == Comparison.NS_GROUP_EQUAL) {
                return Boolean.TRUE;
            }
            else if (type == Comparison.ATTRIBUTE_PRESENT || type == Comparison.ATTRIBUTE_DEFINED || type == Comparison.NS_GROUP_ASSIGNED) {
                return Boolean.FALSE;
            }
            else {
                Logger.error(TAG, STRINGS[46] + typeName(type));
                return null;
            }
        }
    }

    // Resolves the current value from the value source.
    private Object resolveValue(EvalScope scope) {
        // Only the value-based kinds carry a valueSource that is meant to be resolved. Callers
        // must also ensure valueSource is non-null, as evaluate and toJsonResolved do.
        if (operator != ValueKind.NUMBER && operator != ValueKind.REAL_LIST && operator != ValueKind.STRING_MAP && operator != ValueKind.STRING_SET) {
            throw new IllegalStateException(STRINGS[45]);
        }
        Object value = valueSource.resolve(scope);
        if (value == null) {
            // Lets the source record that it produced nothing. The null still goes back to the
            // caller, which treats it as indeterminate.
            valueSource.reportMissing();
        }
        return value;
    }

    /**
     * Checks the key first, so an unknown attribute is never looked up. A RuntimeException thrown
     * by the lookup is logged and treated as a missing value.
     */
    private static Object lookupValue(final String attribute, final AttributeStore attributes) {
        if (!hasAttribute(attribute, attributes)) {
            return null;
        }
        try {
            final Object value = attributes.lookup(attribute);
            if (value == null) {
                Logger.info(TAG, STRINGS[14] + attribute);
            }
            return value;
        }
        catch (RuntimeException ex) {
            Logger.exception(TAG, STRINGS[16] + attribute, ex);
            Logger.info(TAG, STRINGS[15] + attribute);
            return null;
        }
    }

    // True if the user is in a group of the named namespace.
    private static boolean isAssigned(final String namespace, final Map<String, Set<String>> groups) {
        // A null group map, an unknown namespace and an empty member set all count as not
        // assigned.
        final Set<String> members = groups == null ? null : groups.get(namespace);
        return members != null && !members.isEmpty();
    }

    /**
     * attributes must be non-null. A missing key is logged at info level before false is returned.
     */
    private static boolean hasAttribute(final String attribute, final AttributeStore attributes) {
        final boolean hasAttribute = attributes.has(attribute);
        if (!hasAttribute) {
            Logger.info(TAG, STRINGS[65] + attribute + STRINGS[64]);
        }
        return hasAttribute;
    }

    /**
     * NOT_PARSEABLE is still returned after the warning, so the caller decides what an unknown
     * type means.
     */
    static Comparison parseType(String typeName) {
        final Comparison type = Comparison.fromString(typeName);
        if (type == Comparison.NOT_PARSEABLE) {
            Logger.warn(TAG, STRINGS[66] + typeName + STRINGS[67]);
        }
        return type;
    }

    /**
     * Logs on NOT_PARSEABLE but still returns its toString, so serialization keeps working.
     */
    static String typeName(Comparison type) {
        if (type == Comparison.NOT_PARSEABLE) {
            Logger.error(TAG, STRINGS[40] + type + STRINGS[41]);
        }
        return type.toString();
    }

    /**
     * Any type with no entry, NOT_PARSEABLE included, becomes NOT_SUPPORTED. evaluate then returns
     * null.
     */
    static ValueKind operatorFor(Comparison type) {
        if (operatorsByType.containsKey(type)) {
            return operatorsByType.get(type);
        }
        else {
            Logger.error(TAG, STRINGS[48] + type + STRINGS[49]);
            return ValueKind.NOT_SUPPORTED;
        }
    }

    /**
     * Maps each of 24 comparison types to the kind of value it needs. SEGMENT_MATCH is the only
     * type mapped to STRING_MAP and INTERSECTS the only one mapped to STRING_SET, which fromJson
     * and toJson rely on. It is filled by the static block below when the class initializes.
     */
    private static final Map<Comparison, ValueKind> operatorsByType = new HashMap<>();

    static {
        operatorsByType.put(Comparison.EQUAL, ValueKind.NUMBER);
        operatorsByType.put(Comparison.NOT_EQUAL, ValueKind.NUMBER);
        operatorsByType.put(Comparison.REGEX, ValueKind.NUMBER);
        operatorsByType.put(Comparison.NOT_REGEX, ValueKind.NUMBER);
        operatorsByType.put(Comparison.GREATER_THAN, ValueKind.NUMBER);
        operatorsByType.put(Comparison.GREATER_THAN_OR_EQUAL, ValueKind.NUMBER);
        operatorsByType.put(Comparison.LESS_THAN, ValueKind.NUMBER);
        operatorsByType.put(Comparison.LESS_THAN_OR_EQUAL, ValueKind.NUMBER);
        operatorsByType.put(Comparison.IS_TRUE, ValueKind.NUMBER);
        operatorsByType.put(Comparison.SEGMENT_MATCH, ValueKind.STRING_MAP);
        operatorsByType.put(Comparison.LIST_CONTAINS, ValueKind.REAL_LIST);
        operatorsByType.put(Comparison.NOT_LIST_CONTAINS, ValueKind.REAL_LIST);
        operatorsByType.put(Comparison.INTERSECTS, ValueKind.STRING_SET);
        operatorsByType.put(Comparison.ALL_MATCH, ValueKind.CONDITION_LIST);
        operatorsByType.put(Comparison.ANY_MATCH, ValueKind.CONDITION_LIST);
        operatorsByType.put(Comparison.NOT_MATCH, ValueKind.CONDITION_LIST);
        operatorsByType.put(Comparison.DOES_NOT_PARTIALLY_MATCH, ValueKind.CONDITION_LIST);
        operatorsByType.put(Comparison.PARTIALLY_MATCHES, ValueKind.CONDITION_LIST);
        operatorsByType.put(Comparison.ATTRIBUTE_MISSING, ValueKind.STRING);
        operatorsByType.put(Comparison.ATTRIBUTE_PRESENT, ValueKind.STRING);
        operatorsByType.put(Comparison.ATTRIBUTE_DEFINED, ValueKind.STRING);
        operatorsByType.put(Comparison.NS_GROUP_MISSING, ValueKind.STRING);
        operatorsByType.put(Comparison.NS_GROUP_ASSIGNED, ValueKind.STRING);
        operatorsByType.put(Comparison.NS_GROUP_EQUAL, ValueKind.STRING);
    }

    /**
     * Recurses through composite conditions, skipping unparsed null slots. Leaf conditions
     * contribute the key from resolveKey, and null and empty keys are left out.
     */
    private void collectKeys(final Set<String> keys, final EvalScope scope) {
        if (value != null && operator == ValueKind.CONDITION_LIST) {
            for (final Condition condition : (List<Condition>)value) {
                if (condition != null) condition.collectKeys(keys, scope);
            }
        }
        else {
            final String key = resolveKey(scope);
            if (key != null && "".compareTo(key) != 0) {
                keys.add(key);
            }
        }
    }

    /**
     * Only attribute sources produce a key. An attribute source whose group is null, or has no URL
     * template in the scope metadata, throws ApiException through sneakyThrow, so listKeys can
     * fail without declaring it.
     */
    private String resolveKey(EvalScope scope) {
        if (!(valueSource instanceof AttributeSource)) {
            return null;
        }
        final String group = ((AttributeSource)valueSource).getGroup();
        String urlTemplate = null;
        if (group != null) {
            urlTemplate = (String) scope.metadata().urlTemplates().get(group);
        }
        if (urlTemplate == null) {
            throw sneakyThrow(new ApiException(STRINGS[28]));
        }
        return buildUrl(urlTemplate, scope.urlParams(), scope.userId());
    }

    /**
     * Fills placeholders from params, parses the result as a URL and appends the user id as a
     * query parameter. A missing placeholder value gives null. A malformed URL is rethrown
     * unchecked through sneakyThrow.
     */
    public static String buildUrl(String urlTemplate, Map<String, Object> params, int userId) {
        urlTemplate = substitutePlaceholders(urlTemplate, params);

        if (urlTemplate == null) {
            return null;
        }

        final URL url;
        try {
            url = new URL(urlTemplate);
        }
        catch (MalformedURLException ex) {
            throw sneakyThrow(ex);
        }
        URL updatedUrl = appendQueryParam(url, STRINGS[18], Integer.toString(userId));

        return updatedUrl.toString();
    }

    /**
     * Each match of the placeholder pattern names a parameter in group 1. Its value is URL-encoded
     * and put in place of the placeholder. A single missing parameter makes the whole result null,
     * so a partly filled URL is never returned.
     */
    static String substitutePlaceholders(String urlTemplate, Map<String, Object> params) {
        Pattern pattern = Pattern.compile(STRINGS[70]);
        Matcher matcher = pattern.matcher(urlTemplate);

        String returnedString = urlTemplate;
        while (matcher.find()) {
            Object param = params.get(matcher.group(1));
            if (param == null) {
                return null;
            }
            final String newPiece;
            try {
                newPiece = URLEncoder.encode(param.toString(), STRINGS[69]);
            }
            catch (UnsupportedEncodingException ex) {
                throw sneakyThrow(ex);
            }
            returnedString = matcher.replaceFirst(newPiece);
            // The matcher is rebuilt on the new string and its region starts just past the
            // inserted text, so each search resumes after the value that was just put in.
            int start = matcher.start(0) + newPiece.length();
            matcher = pattern.matcher(returnedString);

            matcher.region(start, returnedString.length());
        }

        return returnedString;
    }

    /**
     * Key and value are URL-encoded and added to the old URL's string form, which is then parsed
     * again. queryAppended records whether the URL already had a non-empty query.
     */
    static URL appendQueryParam(URL oldUrl, String key, String value) {
        final String query = oldUrl.getQuery();

        String urlSuffix = "";
        boolean queryAppended = false;
        if (query != null && query.length() != 0) {
            queryAppended = true;
        }
        try {
            urlSuffix += ((queryAppended) ? "" : "") + URLEncoder.encode(key.toString(), STRINGS[8]) + ""
                + URLEncoder.encode(value.toString(), STRINGS[9]);
        }
        catch (UnsupportedEncodingException ex) {
            throw sneakyThrow(ex);
        }
        final URL newUrl;
        try {
            newUrl = new URL(oldUrl.toString() + urlSuffix);
        }
        catch (MalformedURLException ex) {
            throw sneakyThrow(ex);
        }
        return newUrl;
    }

    /**
     * Collects the keys referenced by this condition and its sub-conditions in the given scope.
     */
    public Set<String> listKeys(EvalScope scope) {
        // Starts from an empty set, so duplicate keys from sibling sub-conditions are merged.
        final Set<String> keys = new HashSet<>();
        collectKeys(keys, scope);
        return keys;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception can leave the method without
        // being declared. The RuntimeException return type lets callers write throw
        // sneakyThrow(...), but the method always throws and never returns.
        throw (T) thrown;
    }
}

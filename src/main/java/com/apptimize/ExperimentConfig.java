/*
 * Parses a versioned JSON experiment configuration into an immutable object, writes it back to
 * JSON, and exposes its parts as a tree of visitable nodes. fromJson2 validates the header and the
 * key list, then hands each optional array to its item type's parser; the private constructor
 * freezes the lists. getVariants, getTestCases, getTargets and findVariant each run a visitor from
 * this node through accept, and getChildren supplies the child nodes for that walk. The STRINGS
 * table provides the JSON keys and error messages, and it is filled when the class loads, before
 * any method can use it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends ExperimentSpec implements RuleSource, Node {

	/**
	 * JSON keys and error messages, looked up by index; writing and reading use different indices
	 * for the same fields.
	 */
	private static final String[] STRINGS;

	static {
		// The string table is stored XOR-masked and unmasked once when the class loads.
		String[] masked = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[masked.length];
		for (int index = 0; index < masked.length; index++) {
			char[] chars = masked[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask repeats every five positions: position 7 gives 7 % 5 = 2 and mask 54,
				// and position 10 gives 0 and mask 22; because XOR undoes itself, the same masks
				// restore each character.
				switch (pos % 5) {
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 102;
						break;
					default:
						mask = 100;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets equal table entries share one instance.
			STRINGS[index] = new String(chars).intern();
		}
	}

	private final int version;
	private final String configId;
	private final int revision;

	private final List<String> labels;
	private final List<String> keys;

	private final Conditions targeting;
	private final RuleSet rules;

	private final List<VariantAssigner> experiments;
	private final List<GroupItem> groups;
	private final List<SegmentItem> segments;
	private final List<OverrideItem> overrides;

	/**
	 * Every field here is -1 or null; only fromJson2 reaches the private constructor that fills
	 * them.
	 */
	public ExperimentConfig() {
		version = -1;
		configId = null;
		revision = -1;

		labels = null;
		keys = null;

		targeting = null;
		rules = null;

		experiments = null;
		groups = null;
		segments = null;
		overrides = null;
	}

	private ExperimentConfig(int version, String configId, int revision,
			List<String> labels, List<String> keys, Conditions targeting,
			RuleSet rules, List<VariantAssigner> experiments,
			List<GroupItem> groups, List<SegmentItem> segments,
			List<OverrideItem> overrides) {
		this.version = version;
		this.configId = configId;
		this.revision = revision;

		// Each list is copied and then wrapped as unmodifiable, so later changes to the caller's
		// lists have no effect and the getters can return the fields directly.
		this.labels = Collections.unmodifiableList(new ArrayList<String>(labels));
		this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));

		this.targeting = targeting;
		this.rules = rules;

		this.experiments = Collections.unmodifiableList(new ArrayList<VariantAssigner>(experiments));
		this.groups = Collections.unmodifiableList(new ArrayList<GroupItem>(groups));
		this.segments = Collections.unmodifiableList(new ArrayList<SegmentItem>(segments));
		this.overrides = Collections.unmodifiableList(new ArrayList<OverrideItem>(overrides));
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject jsonObject = new JSONObject();

			// The header fields are always written, while the labels and each item list below are
			// written only when non-empty.
			jsonObject.put(STRINGS[0], version);
			jsonObject.put(STRINGS[3], configId);
			jsonObject.put(STRINGS[6], revision);

			if (!labels.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				for (String label : labels) {
					jsonArray.put(label);
				}
				jsonObject.put(STRINGS[2], jsonArray);
			}

			{
				// Keys are always written, even when the list is empty.
				JSONArray jsonArray = new JSONArray();
				for (String key : keys) {
					jsonArray.put(key);
				}
				jsonObject.put(STRINGS[5], jsonArray);
			}

			// Targeting and rules each add their own entries to the same object.
			targeting.writeTo(jsonObject);
			rules.writeTo(jsonObject);

			if (!experiments.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				for (VariantAssigner experiment : experiments) {
					jsonArray.put(experiment.toJson());
				}
				jsonObject.put(STRINGS[8], jsonArray);
			}

			if (!groups.isEmpty()) {
				JSONArray groupsObject = new JSONArray();
				for (GroupItem group : groups) {
					groupsObject.put(group.toJson());
				}
				jsonObject.put(STRINGS[7], groupsObject);
			}

			if (!segments.isEmpty()) {
				JSONArray segmentsObject = new JSONArray();
				for (SegmentItem segment : segments) {
					segmentsObject.put(segment.toJson());
				}
				jsonObject.put(STRINGS[4], segmentsObject);
			}

			if (!overrides.isEmpty()) {
				JSONArray overridesObject = new JSONArray();
				for (OverrideItem override : overrides) {
					overridesObject.put(override.toJson());
				}
				jsonObject.put(STRINGS[1], overridesObject);
			}

			return jsonObject;
		} catch (JSONException e) {
			// The JSONException is rethrown unchecked, so toJson does not need to declare it.
			throw sneakyThrow(e);
		}
	}

	public static ExperimentConfig fromJson2(JSONObject json,
			ConfigSource settings) throws JSONException {
		try {
			int version = json.getInt(STRINGS[10]);
			// Only format version 4 is accepted; any other number, such as 3, raises an
			// ApiException.
			if (version != 4) {
				throw new ApiException(STRINGS[17]);
			}
			String configId = json.getString(STRINGS[19]);
			if (configId == null || "".equals(configId)) {
				throw new ApiException(STRINGS[16]);
			}
			int revision = json.getInt(STRINGS[18]);

			List<String> labels = new ArrayList<>();
			// Labels are optional; when the array is missing, the list stays empty.
			JSONArray jsonLabels = json.optJSONArray(STRINGS[13]);
			if(jsonLabels != null) {
				for ( int i = 0; i != jsonLabels.length(); i++ ) {
					labels.add( jsonLabels.getString(i) );
				}
			}

			List<String> keys = new ArrayList<>();
			// Keys are required: getJSONArray throws when the array is absent, any empty key is
			// rejected, and an empty array such as [] fails the size check below.
			JSONArray jsonKeys = json.getJSONArray(STRINGS[21]);
			for ( int i = 0; i != jsonKeys.length(); i++ ) {
				String key = jsonKeys.getString(i);
				if (key == null || "".equals(key)) {
					throw new ApiException(STRINGS[20]);
				}
				keys.add( key );
			}
			if (keys.size() == 0 ) {
				throw new ApiException(STRINGS[12]);
			}

			// Targeting and rules are parsed from the same top-level object, not from a nested
			// one.
			Conditions targeting = Conditions.fromJson(json, settings);
			RuleSet rules = RuleSet.fromJson(json, settings);

			List<VariantAssigner> experiments = new ArrayList<>();
			// This array and the three after it are optional; a missing array leaves its list
			// empty.
			JSONArray jsonExperiments = json.optJSONArray(STRINGS[14]);
			if ( jsonExperiments != null ) {
				for ( int i = 0; i != jsonExperiments.length(); i++ ) {
					experiments.add( VariantAssigner.fromJson(jsonExperiments.getJSONObject(i), settings));
				}
			}

			List<GroupItem> groups = new ArrayList<>();
			JSONArray jsonGroups = json.optJSONArray(STRINGS[15]);
			if ( jsonGroups != null ) {
				for ( int i = 0; i != jsonGroups.length(); i++ ) {
					groups.add( GroupItem.fromJson( jsonGroups.getJSONObject(i), settings));
				}
			}

			List<SegmentItem> segments = new ArrayList<>();
			JSONArray jsonSegments = json.optJSONArray(STRINGS[9]);
			if ( jsonSegments != null ) {
				for ( int i = 0; i != jsonSegments.length(); i++ ) {
					segments.add( SegmentItem.fromJson(jsonSegments.getJSONObject(i), settings));
				}
			}

			List<OverrideItem> overrides = new ArrayList<>();
			JSONArray jsonOverrides = json.optJSONArray(STRINGS[11]);
			if(jsonOverrides != null) {
				for(int i = 0; i < jsonOverrides.length(); i++) {
					overrides.add( OverrideItem.fromJson(jsonOverrides.getJSONObject(i), settings));
				}
			}

			return new ExperimentConfig(version, configId, revision, labels, keys,
					targeting, rules, experiments, groups, segments,
					overrides);
		} catch (Throwable thrown) {
			// Any failure, including ApiException and JSONException, reaches the caller unchanged
			// instead of being wrapped.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public int getPriority() {
		// The revision number serves as the priority.
		return revision;
	}

	@Override
	public List<String> getTags() {
		// The tags are the parsed keys, returned as the unmodifiable list.
		return keys;
	}

	@Override
	public List<Condition> getTargeting() {
		return targeting.getConditions();
	}

	@Override
	public List<Condition> getRules() {
		return rules.getConditions();
	}

	public List<OverrideItem> getOverrides() {
		return overrides;
	}

	public List<GroupItem> getGroups() {
		return groups;
	}

	public Variant findVariant(final long variantId) {
		// The AtomicReference is a mutable holder that the visitor can set; it stays null if no
		// matching variant is stored.
		final AtomicReference<Variant> result = new AtomicReference<>(null);
		accept(new Visitor(new VariantVisitor(this, variantId, result)));
		return result.get();
	}

	@Override
	public List<ConfigGroup> getTargets() {
		List<ConfigGroup> result = new ArrayList<>();
		// The collector appends to result as the visitor walks the tree.
		accept(new CollectingVisitor(new VariableCollector(this, result)));
		return result;
	}

	public List<SegmentItem> getSegments() {
		return segments;
	}

	public List<Variant> getVariants() {
		List<Variant> result = new ArrayList<>();
		accept(new CollectingVisitor(new VariantCollector(this, result)));
		return result;
	}

	public List<TestCase> getTestCases() {
		List<TestCase> result = new ArrayList<>();
		accept(new CollectingVisitor(new TestCollector(this, result)));
		return result;
	}

	@Override
	public boolean accept(Acceptor visitor) {
		return visitor.accept(this);
	}

	@Override
	public List<Node> getChildren() {
		// Children come in a fixed order (experiments, groups, segments, overrides), and a new
		// unmodifiable list is built on each call.
		List<Node> result = new ArrayList<>();
		result.addAll( experiments );
		result.addAll( groups );
		result.addAll( segments );
		result.addAll( overrides );
		return Collections.unmodifiableList( result );
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so T is inferred as an unchecked type at each call site
		// and checked exceptions pass through; the method never returns, and the return type only
		// lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}

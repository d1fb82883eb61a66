/*
 * Mirrors one Android View, held weakly, as a node of a component tree. refresh resolves the
 * provider's state for this view's segment and bound values, and applyState stores it, refreshes
 * child nodes, dispatches each item's action, keeps its fields for dispatchStart and dispatchStop,
 * and queues a layout task. Child nodes are created by the Config for tracked child views and
 * rebuilt by update and reattach; toJson serializes position, geometry, properties and children
 * recursively. Bound property values are written to the view by syncBindings, and while it writes,
 * the updating flag makes onBindingChanged ignore calls.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNodeImpl implements ViewNode {
    static final String TAG = ViewNodeImpl.class.getSimpleName();
    /**
     * Built once at class load by decode; every other member refers to these entries only by
     * index.
     */
    static final String[] strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };
    /**
     * Weak so the node does not keep the view alive; each method that reads it returns early or
     * yields an empty result once the view is collected.
     */
    private final WeakReference<View> viewRef;
    private final UpdateDispatcher updater;
    private final TaskQueue taskQueue;
    private final Config sdkConfig;
    /**
     * Source of the inherited state and component path; replaced by setComponent unless lock has
     * been called.
     */
    private ComponentNode provider;
    /**
     * Position of the view among its group's children, as passed by collectChildren; part of this
     * node's segment.
     */
    private Integer index;
    private List<ViewNode> childNodes;
    /**
     * Fields of the last applied state, scanned by dispatchStart and dispatchStop.
     */
    private List<ItemBase> fieldList = new ArrayList();
    private Integer stateVersion = null;
    private boolean locked = false;
    /**
     * Properties whose change is being handled, so a nested onBindingChanged for the same property
     * during its refresh returns at once.
     */
    private Set<ViewProperty<?, ?, ?>> pendingBindings = new HashSet();
    /**
     * Bound value per property; syncBindings writes these to the view, and applyFieldValues
     * reports them in place of the view's own values.
     */
    Map<ViewProperty<?, ?, ?>, Object> bindings;
    /**
     * True while syncBindings writes to the view; onBindingChanged ignores calls during that time.
     */
    boolean updating = false;
    final PropertyResolver propertyResolver;
    /**
     * Starts empty so applyState does nothing until a non-empty state arrives.
     */
    ViewState currentState;

    public ViewNodeImpl(View view, ComponentNode component, Integer index, Config sdkConfig) {
        boolean shortCircuit = Config.shortCircuit;
        this.viewRef = new WeakReference(view);
        this.provider = component;
        this.index = index;
        this.bindings = new HashMap();
        // Resolver, task queue and dispatcher all come from the config; children stay empty until
        // update or reattach fills them.
        this.sdkConfig = sdkConfig;
        this.propertyResolver = sdkConfig.getPropertyResolver();
        this.taskQueue = sdkConfig.getTaskQueue();
        this.updater = sdkConfig.getUpdateDispatcher();
        this.childNodes = new ArrayList();
        this.currentState = ViewState.empty();
        if (shortCircuit) {
            RuntimeToggle.state = !RuntimeToggle.state;
        }
    }

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key cycles with period five over character positions; interning makes equal decoded
        // strings share one instance.
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    @Override // com.apptimize.ViewNode
    public void update() {
        // Refreshes over the current children first and only then replaces them, so the new child
        // nodes are not refreshed by this call.
        refresh();
        this.childNodes = collectChildren();
    }

    @Override // com.apptimize.ViewNode
    public void setComponent(ComponentNode component, Integer index) {
        // While locked the provider and index stay fixed, yet the node is still refreshed.
        if (!this.locked) {
            this.provider = component;
            this.index = index;
        }
        refresh();
    }

    @Override // com.apptimize.ViewNode
    public void lock() {
        this.locked = true;
    }

    private ViewState computeState() {
        // Resolves the provider's state against this view's own segment and a PropertyContext over
        // the view and its bindings; a collected view yields an empty state.
        View view = this.viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }
        Segment component = createComponent(view);
        PropertyContext localVariables = new PropertyContext(this.propertyResolver, view, this.bindings);
        return this.provider.getState().resolve(component, localVariables);
    }

    @Override // com.apptimize.ViewNode
    public void refresh() {
        applyState(computeState());
    }

    private void applyState(ViewState state) {
        // Only an empty-to-empty transition is skipped; any other, including non-empty to empty,
        // replaces the state and reruns every step below.
        if (this.currentState.isEmpty() && state.isEmpty()) {
            return;
        }
        StateTrace.logView(strings[11] + this.index + strings[12] + this.currentState.getItems().size(), this.viewRef.get());
        // Set before the children refresh, because children from collectChildren were created with
        // this node as their component and may read its getState.
        this.currentState = state;
        for (ViewNode child : this.childNodes) {
            child.refresh();
            if (Config.shortCircuit) {
                break;
            }
        }
        Iterator<JsonItem> iterator = this.currentState.getItems().iterator();
        while (iterator.hasNext()) {
            JsonItem item = iterator.next();
            StateTrace.logItem(strings[13], item);
            // Each item's action goes to the update dispatcher in the state's item order.
            this.updater.dispatch(item.getAction());
            if (Config.shortCircuit) {
                break;
            }
        }
        this.fieldList = this.currentState.getFields();
        // A layout task for the view is queued after each applied state.
        postLayout();
        this.stateVersion = state.getVersion();
    }

    @Override // com.apptimize.ViewNode
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<ViewNode> collectChildren() {
        // Creates a new node for each group child the config chooses to track, passing the child's
        // position as its index. Example: tracked children at positions 0 and 2 give two nodes
        // with indexes 0 and 2; a non-group or collected view gives an empty list.
        List<ViewNode> nodes = new ArrayList();
        View view = this.viewRef.get();
        if (view == null) {
            return nodes;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int size = group.getChildCount();
            for (int i = 0; i < size; i++) {
                if (this.sdkConfig.shouldTrack(group.getChildAt(i)) || Config.shortCircuit) {
                    nodes.add(this.sdkConfig.createNode(group.getChildAt(i), this, Integer.valueOf(i)));
                }
                if (Config.shortCircuit) {
                    break;
                }
            }
        }
        return nodes;
    }

    @Override // com.apptimize.ViewNode
    public void reattach() {
        // Rebuilds the children, gathers the whole new subtree, then notifies the old children
        // with that set, so any old node missing from it calls unbindAll.
        List<ViewNode> oldChildren = this.childNodes;
        this.childNodes = collectChildren();
        Set<ComponentNode> set = new HashSet();
        collectNodes(set);
        for (ViewNode child : oldChildren) {
            child.notifyChanged(false, set);
            if (Config.shortCircuit) {
                break;
            }
        }
    }

    @Override // com.apptimize.ViewNode
    public void collectNodes(Set<ComponentNode> list) {
        // Depth-first, each child before its own descendants; this node itself is not added.
        for (ViewNode child : this.childNodes) {
            list.add(child);
            child.collectNodes(list);
            if (Config.shortCircuit) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        this.taskQueue.ensureReadable();
        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject object = buildViewJson(view);
        // The resolver's property descriptions are patched in place with bound values before being
        // attached; an empty list is logged as a warning with the view's class name.
        JSONArray fieldValues = this.propertyResolver.describeProperties(view);
        applyFieldValues(view, fieldValues);
        if (fieldValues.length() == 0) {
            Logger.warn(TAG, strings[2] + view.getClass().getName());
        }
        JSONArray childArray = new JSONArray();
        // Children serialize recursively, in child order.
        for (ComponentNode child : this.childNodes) {
            childArray.put(child.toJson());
            if (Config.shortCircuit) {
                break;
            }
        }
        object.put(strings[3], childArray);
        object.put(strings[4], fieldValues);
        return object;
    }

    private void applyFieldValues(View view, JSONArray fieldValues) throws JSONException {
        // For each description the property is resolved by name; a bound value for it replaces the
        // description's own value, and the chosen value is stored under another key of the same
        // object. A description lacking either key throws JSONException.
        for (int i = 0; i < fieldValues.length(); i++) {
            JSONObject field = fieldValues.getJSONObject(i);
            ViewProperty<?, ?, ?> viewField = this.propertyResolver.resolve(view, field.getString(strings[6]));
            Object value = this.bindings.containsKey(viewField) && !Config.shortCircuit ? this.bindings.get(viewField) : field.get(strings[7]);
            field.put(strings[8], value);
            if (Config.shortCircuit) {
                break;
            }
        }
    }

    @Override // com.apptimize.ViewNode
    public ViewState getState() {
        return this.currentState;
    }

    @Override // com.apptimize.ViewNode
    public List<Segment> getComponents() {
        // Appends this view's segment to the provider's path, giving the path from the root to
        // this view; it adds directly to the list returned by the provider's getComponents.
        View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList();
        }
        List<Segment> list = this.provider.getComponents();
        list.add(createComponent(view));
        return list;
    }

    protected Segment createComponent(View view) {
        // The segment combines the view's class with this node's index.
        return Reflection.createIndexedSegment(strings[0], view.getClass(), null, this.index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Positions are in root coordinates: the parent offset plus the view's own left and top.
        // Example: offset (6, 20) with left 5 and top 3 gives 11 and 23.
        Point local = ViewGeometry.getOffset(view);
        JSONObject object = new JSONObject();
        object.put(strings[14], local.x + view.getLeft());
        object.put(strings[15], view.getClass().getName());
        object.put(strings[21], Segment.toJsonArray(getComponents()));
        object.put(strings[16], getEvents(view));
        object.put(strings[19], buildNodeJson(view));
        object.put(strings[18], view.getWidth());
        object.put(strings[22], local.y + view.getTop());
        object.put(strings[17], view.getHeight());
        object.put(strings[20], ViewGeometry.describe(view));
        // The clip-children flag is written only for groups.
        if (view instanceof ViewGroup) {
            object.put(strings[23], ViewGroupUtils.isClipChildren((ViewGroup) view));
        }
        return object;
    }

    private JSONObject buildNodeJson(View view) {
        return new ViewNodeJson(this, view);
    }

    protected JSONArray getEvents(View view) {
        JSONArray events = new JSONArray();
        // Only clickable views list an event; others get an empty array.
        if (view.isClickable()) {
            events.put(strings[10]);
        }
        return events;
    }

    @Override // com.apptimize.ViewNode
    public void notifyChanged(boolean forced, Set<ComponentNode> newNodes) {
        // A locked node does nothing unless forced; otherwise, if it is absent from newNodes, it
        // calls unbindAll. Children are always told with forced false, so a locked child ends the
        // walk in its branch.
        if (!this.locked || forced) {
            if (!newNodes.contains(this)) {
                unbindAll();
            }
            for (ComponentNode child : this.childNodes) {
                child.notifyChanged(false, newNodes);
                if (Config.shortCircuit) {
                    break;
                }
            }
        }
    }

    private void unbindAll() {
        // With nothing excluded, every bound value that differs from the view's current value is
        // written to the view.
        syncBindings(Collections.emptySet());
    }

    static void syncBindings(ViewNodeImpl node, Collection<ViewProperty<?, ?, ?>> props) {
        // Static entry to the private instance method for a given node.
        node.syncBindings(props);
    }

    private void syncBindings(Collection<ViewProperty<?, ?, ?>> props) {
        // For each bound property not in props, reads the view's current value and writes the
        // bound one only when they differ; if the read throws, the value is written anyway.
        // Example: alpha bound to 0.5 on a view already reading 0.5 runs no setter.
        this.taskQueue.ensureWritable();
        View view = this.viewRef.get();
        if (view == null) {
            return;
        }
        boolean wasUpdating = this.updating;
        this.updating = true;
        try {
            if (!this.bindings.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> entry : this.bindings.entrySet()) {
                    ViewProperty field = entry.getKey();
                    // properties in the given collection are skipped
                    if (props.contains(field) && !Config.shortCircuit) {
                        continue;
                    }
                    boolean wasChanged = true;
                    try {
                        if (ObjectComparator.equalsNullSafe(field.getValue(view), entry.getValue())) {
                            wasChanged = false;
                        }
                    } catch (LoadException e) {
                        Logger.error(TAG, strings[24] + field.getName(), e);
                    } catch (JSONException e2) {
                        Logger.error(TAG, strings[25] + field.getName(), e2);
                    }
                    if (wasChanged) {
                        field.setValue(view, entry.getValue());
                    }
                    if (Config.shortCircuit) {
                        return;
                    }
                }
            }
        } finally {
            // Restores the earlier flag in finally, so a nested call leaves an outer true in place
            // and an exception cannot leave it stuck.
            this.updating = wasUpdating;
        }
    }

    private void bindField(ViewProperty<?, ?, ?> field) {
        // Must run on the main thread and throws otherwise; for a property that already has a
        // binding it queues a task that reads the property from the view, and unbound properties
        // are left alone.
        if (!ApptimizeUtils.isMainThread()) {
            throw new IllegalStateException(strings[9]);
        } else if (this.bindings.containsKey(field)) {
            View view = this.viewRef.get();
            if (view != null) {
                this.taskQueue.post(new ReadPropertyTask(this, field, view));
            }
        }
    }

    private void postLayout() {
        View view = this.viewRef.get();
        if (view != null) {
            this.taskQueue.postLayout(view, new PropertyUpdateTask(this, view));
        }
    }

    @Override // com.apptimize.ViewNode
    public void onBindingChanged(ViewProperty<?, ?, ?> field, Method before) {
        // Ignored during syncBindings' own writes and for a property already being handled;
        // pendingBindings is cleared in finally so a thrown exception does not block later
        // changes.
        if (!this.updating && !this.pendingBindings.contains(field)) {
            try {
                this.pendingBindings.add(field);
                if (Flags.traceBindings) {
                    BindingTracer.trace(field, before);
                }
                bindField(field);
                // The state is recomputed after the bind request so it reflects the changed
                // binding.
                refresh();
            } finally {
                this.pendingBindings.remove(field);
            }
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override // com.apptimize.ViewNode
    public void dispatchStart() {
        // Dispatches, in list order, the action of each field from the last applied state whose
        // event name equals table entry 5.
        for (ItemBase field : this.fieldList) {
            if (field.getEventName().equals(strings[5])) {
                this.updater.dispatch(field.getAction());
            }
            if (Config.shortCircuit) {
                break;
            }
        }
    }

    @Override // com.apptimize.ViewNode
    public void dispatchStop() {
        // Same as dispatchStart but matches table entry 1.
        for (ItemBase field : this.fieldList) {
            if (field.getEventName().equals(strings[1])) {
                this.updater.dispatch(field.getAction());
            }
            if (Config.shortCircuit) {
                break;
            }
        }
    }
}

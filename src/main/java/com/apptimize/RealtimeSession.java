/*
 * Keeps a live websocket session with a realtime server, exchanging experiment data and gating the
 * connection on the stopped, opted-out and suspended flags. A new session starts suspended, so the
 * transport connects only after a listener added through subscribe reports a launch or foreground;
 * background, opt-out or stop close it again. Server messages reach handleMessage through
 * TransportListener and are dispatched by type to the experiment manager, the response handler or
 * the optional RealtimeMessageHandler. Outgoing data comes from ExperimentChangeListener or from
 * direct calls, and only sendMessageText and sendTimestamp hold payloads in pendingMessages until
 * the server reports the session started.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeSession {

    static final String TAG = RealtimeSession.class.getSimpleName();

    public static boolean debugMode;

    /**
     * Message keys and values, filled once during class initialisation; every method reads them by
     * fixed index, so positions in this table must not be reordered.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Decoded slot by slot, so strings[i] always comes from encoded[i].
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XOR-decodes a string constant with a repeating five-value key.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five characters by position: index 7 gives 7 % 5 = 2, so that
            // character is XORed with 81. XOR is its own inverse, so applying the routine twice
            // restores the input.
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    final WebSocketConnection transport;
    final String deviceKey;
    final String sessionId;
    final String environment;

    private final ExperimentManager experimentManager;
    private final ApiResponseHandler responseHandler;
    ConfigSource callbacks;
    RealtimeMessageHandler messageHandler;
    /**
     * Built with capacity 10; holds payloads passed to sendOrQueue while started is false.
     */
    private final BoundedQueue<JSONObject> pendingMessages;
    /**
     * Set by the server's started message and cleared by TransportListener.onFinish on each
     * disconnect.
     */
    private boolean started;
    /**
     * Starts true, so no connection is attempted until setSuspended(false) runs.
     */
    private boolean suspended;
    private boolean optedOut;
    /**
     * Only stop() changes this flag and nothing resets it, so a stopped session stays stopped for
     * the life of the instance.
     */
    private boolean stopped;

    public RealtimeSession(String deviceKey, String environment, String sessionId, String websocketUrl,
                           WebSocketFactory transportConfig, ExperimentManager experimentManager, ApiResponseHandler responseHandler,
                           ConfigSource callbacks, boolean optedOut) {
        boolean debug = debugMode;
        this.pendingMessages = new BoundedQueue<>(10);
        this.started = false;
        this.suspended = true;
        this.stopped = false;
        this.deviceKey = deviceKey;
        this.environment = environment;
        this.sessionId = sessionId;
        // The transport gets a TransportListener bound to this session, so every server message
        // calls back into handleMessage.
        this.transport = new WebSocketConnection(websocketUrl, transportConfig, new TransportListener(this, null), callbacks);
        this.experimentManager = experimentManager;
        this.responseHandler = responseHandler;
        this.callbacks = callbacks;
        this.optedOut = optedOut;

        // Registered at construction, so experiment events reach sendEvent and sendTimestamp from
        // the start, before subscribe is called.
        experimentManager.addExperimentListener(new ExperimentChangeListener(this, null));

        if (debug) {
            DebugFlags.enabled = !DebugFlags.enabled;
        }
    }

    /**
     * Connects the transport unless the session is stopped, opted out or suspended.
     */
    public synchronized void flush() {
        // All three flags must be false to connect; sendQueued applies the same checks in the same
        // order.
        if (stopped) {
            return;
        }
        if (optedOut) {
            return;
        }
        if (suspended) {
            return;
        }

        transport.connect();
    }

    /**
     * Synchronized on the session like the other flag accessors, so sendOrQueue's check and the
     * transport callbacks see the same value of started.
     */
    private synchronized void setStarted(boolean started) {
        this.started = started;
    }

    private synchronized boolean isStarted() {
        return started;
    }

    /**
     * Without this call nothing clears suspended, so flush and sendQueued never connect.
     */
    public void subscribe(LifecycleNotifier messageDispatcher) {
        messageDispatcher.addListener(new DispatcherCallback(this, null));
    }

    public void setMessageHandler(RealtimeMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void refresh() {
        if (messageHandler != null) {
            messageHandler.refresh();
        }
    }

    /**
     * There is no change check here: each call with false reaches sendQueued and connect again,
     * and each call with true closes the transport.
     */
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            flushTransport();
        }
        else {
            sendQueued();
        }
    }

    public synchronized void setOptedOut(boolean optedOut) {
        // Comparing first avoids a redundant close or connect when the value is unchanged.
        if (this.optedOut == optedOut) {
            // Nothing changed
            return;
        }
        else {
            this.optedOut = optedOut;
        }

        if (optedOut) {
            flushTransport();
        }
        else {
            sendQueued();
        }
    }

    /**
     * After this, flush and sendQueued return at their first check, so no later foreground or
     * opt-in reconnects.
     */
    public synchronized void stop() {
        stopped = true;
        flushTransport();
    }

    private void flushTransport() {
        transport.close();
    }

    private synchronized void sendQueued() {
        if (stopped) {
            return;
        }
        if (optedOut) {
            return;
        }
        if (suspended) {
            return;
        }

        transport.connect();
    }

    /**
     * Handle a JSON object from the websocket. Dispatches it to the correct
     * handler for the message type.
     */
    public void handleMessage(JSONObject message, ConfigSource configSource) {
        // The type is read from the key at strings[28], and the chain below compares it against
        // fixed table entries; the first match wins.
        String messageType = message.optString(strings[28]);

        if (messageType == null) {
            Logger.warn(TAG, strings[23]);
            transport.disconnect();
            return;
        }

        if (messageType.equals(strings[8])) {
            experimentManager.sync();
            if (messageHandler != null) {
                messageHandler.refresh();
            }
        } else if (messageType.equals(strings[13])) {
            handleNotice(message);
        } else if (messageType.equals(strings[33])) {
            // notSupported throws UnsupportedOperationException, which leaves handleMessage and
            // propagates to TransportListener.onResult's caller.
            notSupported(message);
        } else if (messageType.equals(strings[19])) {
            reloadConfig();
        } else if (messageType.equals(strings[38])) {
            // fine
        } else if (messageType.equals(strings[7])) {
            responseHandler.reload();
        } else if (messageType.equals(strings[9])) {
            // View-related types are forwarded only when setMessageHandler has supplied a handler;
            // otherwise they are logged at info and dropped.
            if (messageHandler != null) {
                messageHandler.onInspect(message);
            }
            else {
                Logger.info(TAG, strings[26]);
            }
        } else if (messageType.equals(strings[36])) {
            if (messageHandler != null) {
                messageHandler.onHighlight(message);
            }
            else {
                Logger.info(TAG, strings[6]);
            }
        } else if (messageType.equals(strings[18])) {
            if (messageHandler != null) {
                messageHandler.onSelect(message);
            }
            else {
                Logger.info(TAG, strings[30]);
            }
        } else if (messageType.equals(strings[24])) {
            if (messageHandler != null) {
                messageHandler.onCapture(message);
            }
            else {
                Logger.info(TAG, strings[32]);
            }
        } else if (messageType.equals(strings[20])) {
            if (messageHandler != null) {
                // After an apply, refresh runs so the handler reflects the applied change.
                messageHandler.onApply(message);
                messageHandler.refresh();
            }
            else {
                Logger.info(TAG, strings[29]);
            }
        } else if (messageType.equals(strings[17])) {
            // started is set before the replay, so a concurrent sendOrQueue either sends directly
            // or sees started in its second check and resends the queue itself.
            setStarted(true);
            SessionMonitor.onSessionStarted();
            resendPending();
        } else if (messageType.equals(strings[27])) {
            if (messageHandler != null) {
                messageHandler.onPreview(message);
            }
            else {
                Logger.info(TAG, strings[22]);
            }
        }
        // The realtime server has sent a new test for us to apply
        else if (messageType.equals(strings[15])) {
            try {
                // getJSONObject throws JSONException when the key is absent. A failure at any step
                // here logs an error and skips the remaining steps, so no assignments are sent.
                JSONObject config = message.getJSONObject(strings[16]);
                ExperimentConfig test = ExperimentConfig.fromJson2(config, configSource);
                this.experimentManager.applyTest(test);
                List<TestCase> cases = test.getTestCases();
                // The scope captures the manager's current attribute, flag, experiment and group
                // state together with the global evaluation mode.
                EvalScope scope = new EvalScope(this.experimentManager.getAttributes(),
                        this.experimentManager.getUserAttributes(),
                        this.experimentManager.getDeviceAttributes(),
                        this.experimentManager.getFlags(),
                        this.experimentManager.getExperimentMaps(),
                        this.experimentManager.getGroups(),
                        Settings.evaluationMode,
                        -1);
                // Assignments go through send, not sendOrQueue, so they are not held back while
                // started is false.
                sendAssignments(cases, scope);
            } catch (ApiException e) {
                Logger.error(TAG, strings[21], e);
            } catch (JSONException e) {
                Logger.error(TAG, strings[37], e);
            }
        }
        else if (messageType.equals(strings[31])) {
            sendAttributes();
        }
        else if (messageType.equals(strings[5])) {
            int errorCode = message.optInt(strings[35]);
            // With errorCode 8 the session stops for good. Any other value, including 0, which
            // optInt returns when the key is absent, only logs the message and disconnects.
            if (errorCode == 8) {
                stop();
                // The URL suffix is left empty when the transport URL equals strings[34];
                // otherwise it is strings[10] followed by that URL.
                String url = strings[34].equals(transport.getUrl()) ? "" : strings[10] + transport.getUrl();
                Logger.severe(TAG, strings[25] + url + strings[14]);
            }
            else {

                Logger.notice(TAG, strings[11] + message);
                transport.disconnect();
            }
        }
        else {
            // Any type not matched above is logged with the whole message and ends the connection.
            Logger.notice(TAG, strings[12] + message);
            transport.disconnect();
        }
    }

    public boolean isReady() {
        return transport.isConnected();
    }

    /**
     * Wraps the payload in an envelope with a fixed type and the payload under strings[46]. There
     * is no started check here, so callers that need queueing use sendOrQueue.
     */
    public void send(JSONObject payload) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(strings[43], strings[44]);
            msg.put(strings[46], payload);
            transport.sendMessage(msg);
        } catch (JSONException e) {
            Logger.severe(TAG, strings[45], e);
        }
    }

    public void sendOrQueue(JSONObject encodable) {
        if (isStarted()) {
            send(encodable);
        }
        else {
            pendingMessages.add(encodable);
            // "started" may have come and resent the queue since the check above
            if (isStarted()) resendPending();
        }
    }

    /**
     * Sends queued payloads in the order getAll returns them, each through send so each gets the
     * same envelope as a direct send.
     */
    private void resendPending() {
        boolean debug = debugMode;

        for (JSONObject msg : pendingMessages.getAll()) {
            send(msg);
            if (debug)
                break;
        }
    }

    /**
     * Only logs the notice at debug level; a missing key is logged as severe and the connection
     * stays open.
     */
    public void handleNotice(JSONObject msg) {
        try {
            String str = msg.getString(strings[51]);
            Logger.debug(TAG, strings[53] + str);
        } catch (JSONException e) {
            Logger.severe(TAG, strings[52], e);
        }
    }

    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[4]);
    }

    private void reloadConfig() {
        experimentManager.sync();
    }

    /**
     * ExperimentChangeListener passes the event name as the sessionId argument, and it is stored
     * under strings[64]. The payload goes out immediately through send.
     */
    public void sendEvent(String sessionId, EventKind event, Map<String, Object> metadata) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[67], strings[63]);
            payload.put(strings[64], sessionId);
            payload.put(strings[66], event.getKey());
            payload.put(strings[68], new JSONObject(metadata));
            send(payload);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[65]);
        }
    }

    public void sendMessageText(String message) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(strings[50], strings[49]);
            msg.put(strings[48], message);
            sendOrQueue(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[47]);
        }
    }

    /**
     * The message is queued or sent first, and the tracking call follows only if building the
     * payload succeeded.
     */
    public void sendTimestamp(long ts) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(strings[62], strings[59]);
            msg.put(strings[61], ts);
            sendOrQueue(msg);
            EventTracker.track(strings[58]);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[60]);
        }
    }

    /**
     * Cases whose getTestId returns null are left out, so an empty or all-null list still sends a
     * payload with an empty array.
     */
    public void sendAssignments(List<TestCase> testCases, EvalScope scope) {
        boolean debug = debugMode;

        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[1], strings[3]);
            JSONArray assignments = new JSONArray();
            for (TestCase aCase : testCases) {
                Long testId = aCase.getTestId();
                if (testId == null && !debug)
                    continue;

                // Each entry is built from the session, the test id, the case and the shared
                // evaluation scope.
                assignments.put(new AssignmentEntry(this, testId, aCase, scope));
                if (debug)
                    break;
            }
            payload.put(strings[2], assignments);
            send(payload);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[0]);
        }
    }

    /**
     * Only the attribute names from the filtered map are sent, written straight to the transport
     * without the send envelope or queueing.
     */
    public void sendAttributes() {
        boolean debug = debugMode;
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[55], strings[57]);
            JSONArray data = new JSONArray();
            Map<String, Object> attributes = experimentManager.getAttributesFor(PropertyBag.createFilter());
            Set<String> attrNames = attributes.keySet();
            for (String prop : attrNames) {
                data.put(prop);
                if (debug)
                    break;
            }
            payload.put(strings[54], data);
            transport.sendMessage(payload);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[56]);
        }
    }

    /**
     * Flattens the per-namespace variable lists into one array, pairing each variable with its
     * type and default value, and writes it straight to the transport.
     */
    public void sendVariables() {
        boolean debug = debugMode;
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[40], strings[41]);
            JSONArray vars = new JSONArray();
            Collection<List<ApptimizeVar>> boo = VariableRegistry.getVariables().values();
            Iterator<List<ApptimizeVar>> varIter = boo.iterator();
            outer: while (varIter.hasNext()) {
                List<ApptimizeVar> namespaceVars = varIter.next();

                for (ApptimizeVar var : namespaceVars) {
                    String type = VarAccessors.getType(var);
                    Object obj = VarAccessors.getDefaultValue(var);

                    vars.put(new VariableJson(this, var, type, obj));
                    if (debug)
                        break outer;
                }
                if (debug)
                    break outer;
            }
            payload.put(strings[39], vars);
            transport.sendMessage(payload);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[42]);
        }
    }

    // WebSocketConnection's listener: hands server messages to the session.
    static final class TransportListener implements ResponseCallback {
        private final RealtimeSession session;

        /**
         * The second argument is ignored; only the session is kept.
         */
        TransportListener(RealtimeSession session, Object unused) {
            this.session = session;
        }

        // Connected; the server's "started" message follows.
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(JSONObject message) {
            session.handleMessage(message, session.callbacks);
        }

        // Disconnected or reconnect scheduled: queue messages again until the next "started".
        @Override
        public void onFinish() {
            session.setStarted(false);
        }
    }

    // Reports the experiment manager's events to the live session.
    static final class ExperimentChangeListener implements EventListener {
        private final RealtimeSession session;

        ExperimentChangeListener(RealtimeSession session, Object unused) {
            this.session = session;
        }

        // A track without properties (EventTracker.track, a host's track(name, type, null)) has none to send.
        @Override
        public void onEvent(String name, EventKind data, Map<String, Object> metadata) {
            session.sendEvent(name, data, metadata != null ? metadata : Collections.<String, Object>emptyMap());
        }

        @Override
        public void onTimestamp(long timestamp) {
            session.sendTimestamp(timestamp);
        }
    }

    // Suspends the session while the app is in the background.
    static final class DispatcherCallback implements LifecycleListener {
        private final RealtimeSession session;

        DispatcherCallback(RealtimeSession session, Object unused) {
            this.session = session;
        }

        @Override
        public void onLaunch(Activity activity) {
            // Launch and foreground both clear suspended, which triggers a connection attempt
            // through sendQueued.
            session.setSuspended(false);
        }

        @Override
        public void onForeground(Activity activity) {
            session.setSuspended(false);
        }

        @Override
        public void onBackground() {
            session.setSuspended(true);
        }
    }
}

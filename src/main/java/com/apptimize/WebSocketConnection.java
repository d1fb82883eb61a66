/*
 * Runs one WebSocket through a state machine on ConnectionState, guarded by this object's monitor.
 * connect() moves from c to d and starts the connection host with socketListener. onClosed moves
 * to f and opens the socket. SocketEventHandler forwards socket events: ready-to-send goes through
 * onConnected to g and listener.onStart. Messages are parsed as JSON and passed to
 * listener.onResult only in g. A socket close, or a failure in f, calls scheduleReconnect, which
 * sets a and starts a 3000 ms timer. When the timer fires, ReconnectTask sets d and restarts the
 * host. close() sets c, which stops any further reconnect.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketConnection {

	private final SocketListener socketListener;
	private final String url;
	private final ResponseCallback listener;
	private final ConfigSource sessionContext;
	/**
	 * Non-null while a reconnect delay is pending. ReconnectTask clears it, and ResumeIfReadyTask
	 * reopens only when it is null.
	 */
	Timer reconnectTimer = null;
	private final TimerFactory timerFactory;
	/**
	 * Stops repeated reconnect and failure logs in f. onConnected clears it.
	 */
	private boolean reconnectPending = false;

	ConnectionState state = ConnectionState.c;
	private final WebSocket socket;
	final Scheduler scheduler;

	private static final String[] STRINGS;

	static {
		// Encoded string table, decoded once when the class loads
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
			STRINGS[index] = decode(encoded[index]);
	}
	
	private static final String TAG = WebSocketConnection.class.getSimpleName();

	/**
	 * Same scheme as a rolling XOR, with the key picked by index mod 5 (index 7 gives 7 % 5 = 2,
	 * so key 70). Results are interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 46;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
		
	public WebSocketConnection(String url, WebSocketFactory factory, ResponseCallback listener, ConfigSource sessionContext) {
		this.url = url;
		this.listener = listener;
		this.sessionContext = sessionContext;
		this.timerFactory = sessionContext.getTimerFactory();
		List<String> websocketSchemes = Collections.emptyList();
		socketListener = new SocketListenerImpl(this);
		socket = factory.create(URI.create(url), new SocketEventHandler(), websocketSchemes);
		// The scheduler's task reopens the host only when no reconnect timer is pending.
		scheduler = this.sessionContext.getTimerFactory().create(new ResumeIfReadyTask(this));
	}
	
	public synchronized boolean isConnected() {
		return state == ConnectionState.g;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Only valid from c. Any other state just logs a warning and keeps the current state.
	 */
	public synchronized void connect() {
		if (state != ConnectionState.c)
			Logger.warn(TAG, STRINGS[17]);
		else {
			state = ConnectionState.d;
			openConnection();
		}
	}
	
	/**
	 * From f the state moves to b and a reconnect is scheduled. From g the state moves to b and
	 * the socket is closed. Other states only log.
	 */
	public synchronized void disconnect() {
		if (state == ConnectionState.c)
			return;
		if (state == ConnectionState.f) {
			Telemetry.logDisconnected();
			state = ConnectionState.b;
			scheduleReconnect(STRINGS[6]);
		}
		else if (state == ConnectionState.g) {
			Telemetry.logDisconnected();
			state = ConnectionState.b;
			socket.close();
		}
		else
			Logger.verbose(TAG, STRINGS[5]);
	}
	
	/**
	 * Does not cancel a pending reconnect timer; ReconnectTask sees c and returns.
	 */
	public synchronized void close() {
		// We are shutting down so don't attempt reconnect
		Telemetry.logDisconnected();
		socket.close();
		state = ConnectionState.c;
	}
	
	/**
	 * The state check holds the lock but the send does not, so the state can change in between.
	 * Send errors are logged, not thrown.
	 */
	public void sendMessage(JSONObject json) {
		synchronized (this) {
			if (state != ConnectionState.g) {
				Logger.warn(TAG, STRINGS[18] + json.toString());
				return;
			}
		}

		Telemetry.logMessage("", json);
		try {
			byte[] data = Codec.encodeText(json.toString());
			socket.send(data);
		} catch (IOException e) {
			Logger.error(TAG, STRINGS[19], e);
		}
	}

	final void openConnection() {
		sessionContext.getConnectionHost().setListener(socketListener);
		sessionContext.getConnectionHost().start();
	}
	
	final void stopConnection() {
		sessionContext.getConnectionHost().stop();
	}
	
	/**
	 * Any state other than c moves to f and opens the socket. Arriving from a state other than a
	 * is logged as a warning.
	 */
	final synchronized void onClosed() {
		if (state != ConnectionState.a)
			Logger.warn(TAG, STRINGS[7] + state);
		if (state == ConnectionState.c)
			Logger.verbose(TAG, STRINGS[8]);
		else {
			state = ConnectionState.f;
			socket.connect();
		}
	}

	/**
	 * listener.onStart runs outside the lock so that listener code cannot block other state
	 * changes.
	 */
	final void onConnected() {
		synchronized (this) {
			// Closed in the meantime, so close the socket again
			if (state == ConnectionState.c) {
				socket.close();
				return;
			}
			if (state == ConnectionState.b)
				return;
			if (state != ConnectionState.f)
				Logger.warn(TAG, STRINGS[1] + state);
			
			reconnectPending = false;
			state = ConnectionState.g;
			Telemetry.logConnected();
		}
		Logger.debug(TAG, STRINGS[0]);
		listener.onStart();
	}

	/**
	 * Messages that arrive outside g are dropped. Bad JSON is logged and not passed on.
	 */
	final void onTextMessage(String message) {
		synchronized (this) {
			if (state != ConnectionState.g) {
				Logger.verbose(TAG, STRINGS[10] + message);
				return;
			}
		}
		try {
			JSONObject json = new JSONObject(message);
			Telemetry.logMessage("", json);
			listener.onResult(json);
		} catch (JSONException ex) {
			Logger.error(TAG, STRINGS[9], ex);
		}
	}

	/**
	 * Decode failures are logged at info level and JSON errors at error level. Neither reaches the
	 * listener.
	 */
	private void onBinaryMessage(byte[] message) {
		synchronized (this) {
			if (state != ConnectionState.g) {
				Logger.verbose(TAG, STRINGS[12]);
				return;
			}
		}
		
		try {
			String json = Codec.decodeText(message);
			JSONObject messageObj = new JSONObject(json);
			Telemetry.logMessage("", messageObj);
			listener.onResult(messageObj);
		} catch(IOException ex) {
			Logger.info(TAG, STRINGS[11]);
		} catch (JSONException ex) {
			Logger.error(TAG, STRINGS[13], ex);
		}
	}

	/**
	 * listener.onFinish runs in finally, so it fires even when the state is c and no timer is set.
	 */
	private void scheduleReconnect(String tag) {
		try {
			synchronized (this) {
				if (state == ConnectionState.c) {
					// We have been closed, don't try to reconnect
					stopConnection();
					return;
				}
				// Must run before the state becomes a, because it checks for f to decide which
				// event text to log.
				logReconnectAttempt();
				state = ConnectionState.a;
				// Cancelling the old timer keeps at most one reconnect pending.
				if (reconnectTimer != null)
					reconnectTimer.cancel();
				reconnectTimer = timerFactory.newTimer();
				reconnectTimer.schedule(TimerFactory.timerTask(new ReconnectTask(this)), 3000);
			}
		} finally {
			listener.onFinish();
		}
	}

	private synchronized void logReconnectAttempt() {
		if (state == ConnectionState.b || state == ConnectionState.c)
			return;
		if (reconnectPending && state == ConnectionState.f)
			return;
		reconnectPending = true;
		String event;
		if (state == ConnectionState.f)
			event = STRINGS[14];
		else
			event = STRINGS[16];
		Logger.debug(TAG, event + STRINGS[15]);
	}

	/**
	 * In b or c the failure is logged as an error and nothing else happens. In f only the first
	 * failure is logged until the next connection.
	 */
	private synchronized void onFailure(final Exception ex) {
		if (state == ConnectionState.b || state == ConnectionState.c) {
			Logger.error(TAG, STRINGS[4], ex);
			return;
		}
		if (state == ConnectionState.f) {
			// Only log once until the next successful connection
			if (reconnectPending)
				return;
			reconnectPending = true;
			Logger.debug(TAG, STRINGS[2]);
		} else
			Logger.error(TAG, STRINGS[3], ex);
	}

	private class SocketEventHandler implements WebSocketEventHandler {

		@Override
		public void onOpened(HashMap<String, List<String>> headers) {
			
		}

		@Override
		public void onClosed() {
			// The socket ended: reconnect after the delay unless closed (onClosed() above is the opener).
			scheduleReconnect(STRINGS[6]);
		}

		@Override
		public void onTextMessage(String message) {
			WebSocketConnection.this.onTextMessage(message);
		}

		@Override
		public void onBinaryMessage(byte[] message) {
			WebSocketConnection.this.onBinaryMessage(message);
		}

		@Override
		public void onFailure(Exception ex) {
			WebSocketConnection.this.onFailure(ex);
			// A failed open gets no onClosed: retry it after the delay too.
			if (state == ConnectionState.f)
				scheduleReconnect(STRINGS[6]);
		}

		@Override
		public void onReadyToSend() {
			WebSocketConnection.this.onConnected();
		}

	}

	/**
	 * Runs on the scheduler and opens the host only when no reconnect delay is in progress, so it
	 * never overlaps with ReconnectTask.
	 */
	public static class ResumeIfReadyTask extends BaseTask {

		private final WebSocketConnection session;

		public ResumeIfReadyTask(WebSocketConnection session) {
			this.session = session;
		}
		@Override
		public void runTask() {
			synchronized (session) {
				if (session.reconnectTimer == null)
					session.openConnection();
			}
		}
	}

	private static class ReconnectTask extends BaseTask {

		private final WebSocketConnection session;

		public ReconnectTask(WebSocketConnection session) {
			this.session = session;
		}

		/**
		 * Clears the timer first so that ResumeIfReadyTask may reopen again later. A close() made
		 * during the delay left the state at c, which makes this return.
		 */
		@Override
		public void runTask() {
			synchronized (session) {
				session.reconnectTimer = null;
				if (session.state == ConnectionState.c)
					return;
				session.state = ConnectionState.d;
				session.openConnection();
			}
		}

	}
}

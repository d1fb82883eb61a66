package com.apptimize;

// Events of a client WebSocket (the six ConnectionOptions callbacks).
interface WebSocketEventHandler extends ConnectionOptions {
}

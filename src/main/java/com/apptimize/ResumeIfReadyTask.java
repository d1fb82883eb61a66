package com.apptimize;

class ResumeIfReadyTask extends BaseTask {
  final WebSocketConnection connection;

  ResumeIfReadyTask(WebSocketConnection connection) {
    this.connection = connection;
  }

  @Override public void run() {
    synchronized (connection) {
      if (connection.state == ConnectionState.DISCONNECTED) {
        connection.openConnection();
      }
    }
  }
}

/*
 * Reports the fetch as finished through ApiResponseHandler.onFetchFinished(true);
 * ResponseHandlerTask hands it to the sync manager's enroll.
 */
package com.apptimize;

class ResponseCallbackTask extends BaseTask {
  final ResponseHandlerTask responseTask;

  ResponseCallbackTask(final ResponseHandlerTask responseTask) {
    this.responseTask = responseTask;
  }

  @Override
  public void run() {
    ApiResponseHandler.onFetchFinished(true);
  }
}

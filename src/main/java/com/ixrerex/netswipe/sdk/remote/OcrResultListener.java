/*
 * Callbacks through which the remote tasks report a scan's request reference, success, per-poll
 * progress, no result, and one error kind chosen by RemoteManager.handleError. The tasks call them
 * from doInBackground, off the UI thread.
 */
package com.ixrerex.netswipe.sdk.remote;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.BackofficeResult;

public interface OcrResultListener
{
  void onRequestReference (String requestReference);
  void onNoOcrResult ();
  void onOcrSuccess (NetswipeCardInformation cardInformation, String requestReference, boolean expiryDateProvided);
  void onOcrProgress (int progressCount, BackofficeResult result, NetswipeCardInformation partialResult, String requestReference, boolean expiryDateProvided);
  void onNetworkError ();
  void onTimeoutError ();
  void onConnectionError ();
  void onBadCredentials ();
  void onUnknownError ();
}

/*
 * Coordinates a chain of background HTTP tasks: a load balancer lookup, a login, then an OCR scan.
 * The tasks share package fields: the endpoint, the credentials, one HttpClient, the scan inputs,
 * and the state, currentTask, pendingTasks and cancelled bookkeeping. When a prerequisite is
 * missing, the start methods launch the lookup and queue the requested task, and the lookup and
 * login tasks start the next queued task when they succeed. stop() clears the queue and cancels
 * the running task. handleError calls stop() and then reports exactly one listener callback.
 */
package com.ixrerex.netswipe.sdk.remote;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.remote.http.CustomHttpClient;
import com.ixrerex.netswipe.sdk.log.Logger;

public class RemoteManager
{
  boolean expiryRequired;
  Context context;
  /**
   * This field is static, so a URL filled in once by LoadBalancerTask is reused by all later
   * instances.
   */
  static String loadBalancerUrl = "";
  /**
   * An empty value means no lookup has succeeded yet. stop() resets it, so the next start triggers
   * a new lookup.
   */
  String endpoint = "";
  String sessionId = "";
  String merchantApiToken;
  String merchantApiSecret;
  String merchantReportingCriteria = "";
  String cameraPosition = "";
  String orientationMode = "";
  String imageSize = "";
  String flashMode = "";
  OcrResultListener listener;
  ArrayList supportedCardTypes;
  byte[] imageData;
  Location location;
  HttpClient httpClient;
  InitStep state;
  /**
   * This is used as a FIFO queue: entries are added at the top and taken with remove(0).
   */
  Stack pendingTasks;
  AsyncTask currentTask;
  /**
   * stop() sets this flag and each start resets it. The tasks check it before reporting errors or
   * results.
   */
  boolean cancelled = false;


  public RemoteManager(Context context, String merchantApiToken, String merchantApiSecret, OcrResultListener listener)
  {
    this.merchantApiToken = merchantApiToken;
    this.merchantApiSecret = merchantApiSecret;
    this.pendingTasks = new Stack();
    this.state = InitStep.DISCONNECTED;
    BasicHttpParams httpParams = new BasicHttpParams();
    // NO_HOST as the default proxy makes requests connect directly instead of through a configured
    // proxy.
    HttpHost noProxy = new HttpHost(ConnRouteParams.NO_HOST);
    httpParams.setParameter(ConnRouteParams.DEFAULT_PROXY, noProxy);
    // The 15000 ms limit applies both to opening a connection and to each socket read.
    int TIMEOUT = 15000;
    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
    this.httpClient = new CustomHttpClient(httpParams);
    this.listener = listener;
    this.context = context;
  }


  public InitStep getCurrentState()
  {
    return this.state;
  }


  public void stop()
  {
    this.state = InitStep.DISCONNECTED;
    this.pendingTasks.clear();

    if (this.currentTask != null)
    {
      Logger.debug("RemoteManager", "active task canceled");
      this.currentTask.cancel(true);
      this.cancelled = true;
    }

    this.currentTask = null;
    this.endpoint = "";
  }


  private void startLoadBalancerTask()
  {
    this.state = InitStep.LOAD_BALANCER_CALL_PENDING;
    this.cancelled = false;
    this.currentTask = new LoadBalancerTask(this);
    this.currentTask.execute(new Void[0]);
  }


  public void startLoginTask()
  {
    if (this.endpoint.equals(""))
    {
      // The state check stops repeated calls during a lookup from launching a second
      // LoadBalancerTask. The login is still queued either way.
      if (this.state != InitStep.LOAD_BALANCER_CALL_PENDING)
      {
        startLoadBalancerTask();
      }

      this.pendingTasks.add(new LoginTask(this));
    }
    else
    {
      this.cancelled = false;
      this.currentTask = new LoginTask(this);
      this.currentTask.execute(new Void[0]);
    }
  }


  public void startOcrScanTask(byte[] imageData, Location location, String sessionId, boolean expiryRequired, ArrayList supportedCardTypes, String merchantReportingCriteria, String cameraPosition, String orientationMode, String imageSize, String flashMode)
  {
    // The previous image buffer is zeroed before it is replaced, so the old card image does not
    // stay readable in memory.
    if (this.imageData != null)
    {
      Arrays.fill(this.imageData, 0, this.imageData.length, (byte) 0);
    }

    this.imageData = imageData;
    this.location = location;
    this.supportedCardTypes = supportedCardTypes;
    this.sessionId = sessionId;
    this.expiryRequired = expiryRequired;
    this.merchantReportingCriteria = merchantReportingCriteria;
    this.cameraPosition = cameraPosition;
    this.orientationMode = orientationMode;
    this.flashMode = flashMode;
    this.imageSize = imageSize;

    // A scan runs at once only after a successful login. In every other state it is queued behind
    // any lookup that is started.
    if (this.state == InitStep.CLIENT_LOGIN_CALL_FINISHED)
    {
      this.cancelled = false;
      this.currentTask = new OcrScanTask(this);
      this.currentTask.execute(new Void[0]);
    }
    else
    {
      if (this.endpoint.equals("") && this.state != InitStep.LOAD_BALANCER_CALL_PENDING)
      {
        startLoadBalancerTask();
      }

      this.pendingTasks.add(new OcrScanTask(this));
    }
  }


  /**
   * stop() runs first, so the queue is emptied before any listener callback. The exception type
   * matters only while a connected network exists. For example, a ConnectTimeoutException while
   * connected gives onTimeoutError, while any failure with no active network gives onNetworkError.
   */
  final void handleError(Exception ex)
  {
    ex.printStackTrace();
    this.stop();
    NetworkInfo networkInfo = ((ConnectivityManager) (this.context.getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();

    if (networkInfo != null && networkInfo.isConnected())
    {
      if (ex instanceof ConnectTimeoutException)
      {
        this.listener.onTimeoutError();
      }
      else if (ex instanceof HttpHostConnectException)
      {
        this.listener.onConnectionError();
      }
      else if (ex.getMessage() != null && ex.getMessage().contains("Bad credentials"))
      {
        this.listener.onBadCredentials();
      }
      else
      {
        this.listener.onUnknownError();
      }
    }
    else
    {
      this.listener.onNetworkError();
    }
  }


  /**
   * Compares a StringBuilder with a String char by char without converting it to a String. For
   * example, "OCR_ERROR" against "OCR_SUCCESS" fails at once on length (9 against 11), and an
   * empty expected value matches only an empty status.
   */
  final boolean statusMatches(StringBuilder status, String expected)
  {
    boolean statusMatches = true;

    if (status.length() != expected.length())
    {
      statusMatches = false;
    }
    else
    {
      for (int i = 0; i < expected.length(); ++i)
      {
        if (expected.charAt(i) != status.charAt(i) && expected.charAt(i) != status.charAt(i))
        {
          statusMatches = false;
          break;
        }
      }
    }

    return statusMatches;
  }
}

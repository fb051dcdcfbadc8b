/*
 * Posts the merchant token and secret as a UTF-8 form to a URL built from a decoded prefix, the
 * manager's endpoint and a decoded suffix. It therefore needs LoadBalancerTask to have set the
 * endpoint first. An empty "status" in the JSON reply means success and sets
 * CLIENT_LOGIN_CALL_FINISHED, the state startOcrScanTask checks before it runs a scan at once.
 * Otherwise the reply's "errorMsg" becomes the exception text, and handleError maps text
 * containing "Bad credentials" to onBadCredentials. On success the next queued task is started, as
 * in the load balancer task.
 */
package com.ixrerex.netswipe.sdk.remote;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.json.SafeJsonObject;
import com.ixrerex.netswipe.sdk.log.Logger;

class LoginTask extends AsyncTask<Void, Void, Boolean>
{
  final RemoteManager manager;


  LoginTask(RemoteManager manager)
  {
    this.manager = manager;
  }


  protected Boolean doInBackground(Void... params)
  {
    boolean success = true;
    // The state is set before the request so that getCurrentState shows the login as pending while
    // it runs.
    manager.state = InitStep.CLIENT_LOGIN_CALL_PENDING;
    String contentReceived;
    SafeJsonObject json;

    try
    {
      String urlPrefix = StringDecryptor.decode(new byte[]{}, -2501886002573854064L);
      String urlSuffix = StringDecryptor.decode(new byte[]{}, -6928093625250480096L);
      HttpPost post = new HttpPost(urlPrefix+this.manager.endpoint+urlSuffix);
      List<BasicNameValuePair> postValues = new ArrayList<BasicNameValuePair>();
      postValues.add(new BasicNameValuePair("merchantApiToken", manager.merchantApiToken));
      postValues.add(new BasicNameValuePair("merchantApiSecret", manager.merchantApiSecret));
      post.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));
      HttpResponse response = manager.httpClient.execute(post);
      contentReceived = EntityUtils.toString(response.getEntity());
      json = new SafeJsonObject(contentReceived);
      String token = json.getString("status");
      Logger.debug("RemoteManager", "CLIENT_LOGIN_CALL got response: " + token);

      // Only an empty status counts as success. Any other value, including a missing errorMsg,
      // ends up in the catch block below.
      if (token.equals(""))
      {
        manager.state = InitStep.CLIENT_LOGIN_CALL_FINISHED;
      }
      else
      {
        success = false;
        contentReceived = json.getString("errorMsg");
        throw new Exception(contentReceived);
      }
    }
    catch (Exception ex)
    {
      success = false;

      // This is skipped after stop(), which also clears the queue, so a cancelled login neither
      // reports an error nor chains.
      if ((!manager.cancelled) && (!this.isCancelled()))
      {
        manager.handleError(ex);
      }
    }

    return success;
  }


  protected void onPostExecute(Boolean success)
  {
    this.onLoginResult(success);
  }


  protected void onLoginResult(Boolean success)
  {
    if (success != null && success)
    {
      if (!manager.pendingTasks.isEmpty())
      {
        manager.cancelled = false;
        // The next task runs only after a successful login. A failed login leaves the queue to be
        // cleared by stop() inside handleError.
        manager.currentTask = ((AsyncTask) (manager.pendingTasks.remove(0)));
        manager.currentTask.execute(new Void[0]);
      }
    }
  }
}

/*
 * Runs on a background thread to fetch the backend endpoint from a load balancer URL, which lives
 * in a static field shared by every RemoteManager and is filled in on first use when empty. The
 * reply must start with "redirect="; the rest, with "-http" inserted before its first dot, becomes
 * the manager's endpoint and the state moves to LOAD_BALANCER_CALL_FINISHED. On success the next
 * queued task is started; on failure the error goes to handleError unless the run was stopped.
 */
package com.ixrerex.netswipe.sdk.remote;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.log.Logger;

class LoadBalancerTask extends AsyncTask<Void, Void, Boolean>
{
  final RemoteManager manager;


  LoadBalancerTask(RemoteManager manager)
  {
    this.manager = manager;
  }


  protected Boolean doInBackground(Void... params)
  {
    boolean success = true;

    try
    {
      /* obtain endpoint */
      if (RemoteManager.loadBalancerUrl == null || RemoteManager.loadBalancerUrl.equals(""))
      {
          String tmp = StringDecryptor.decode(new byte[]{}, 8881437810645211438L);
          RemoteManager.loadBalancerUrl = tmp;
      }

      HttpGet get = new HttpGet(RemoteManager.loadBalancerUrl);
      HttpResponse response = manager.httpClient.execute(get);
      String contentReceived = EntityUtils.toString(response.getEntity());
      Logger.debug("RemoteManager", "LOAD_BALANCER_CALL got response: " + contentReceived);
      if (contentReceived.startsWith("redirect="))
      {
        // Offset 9 is the length of "redirect=". For a reply "redirect=a.b.c", the endpoint
        // becomes "a.b.c" and then "a-http.b.c". A value with no dot gives indexOf -1, so insert
        // throws and the call counts as failed.
        manager.endpoint = contentReceived.substring(9);
          StringBuffer tmp = new StringBuffer(manager.endpoint);
          tmp.insert(manager.endpoint.indexOf("."), "-http");
          manager.endpoint = tmp.toString();
        manager.state = InitStep.LOAD_BALANCER_CALL_FINISHED;
      }
      else
      {
        throw new Exception("Could not parse loadbalancer response");
      }
    }
    catch (Exception ex)
    {
      success = false;
      ex.printStackTrace();

      // After stop() or cancel(), failures are dropped so that a stopped session gets no error
      // callback.
      if (!manager.cancelled && !this.isCancelled())
      {
        manager.handleError(ex);
      }
    }

    return success;
  }


  protected void onPostExecute(Boolean success)
  {
    this.onTaskResult(success);
  }


  protected void onTaskResult(Boolean success)
  {
    if (success != null && success)
    {
      if (!manager.pendingTasks.isEmpty())
      {
        manager.cancelled = false;
        // remove(0) takes the bottom of the Stack, which is the oldest entry, so queued tasks run
        // in the order they were added.
        manager.currentTask = ((AsyncTask) (manager.pendingTasks.remove(0)));
        manager.currentTask.execute(new Void[0]);
      }
    }
  }
}

package com.elnerio.android.lib.cardsupport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

/**
 * <p>Abstract base class for tasks which want to run a task while displaying a Progress Dialog.</p>
 * <p>To use this, merely override {@link ServerTask#runInBackground(Object...)}, {@link ServerTask#handleResult(Object)}, and {@link ServerTask#handleFailure()}
 *  to do the steps of the task when things succeed or fail.</p>
 * <p>Though this is marked abstract, you can use it in an anonymous class definition if you don't need it anywhere else.</p>
 * <p>Note that you probably want a better failure action than just handling the error.</p>
 *
 */
public abstract class ServerTask extends AsyncTask
{
  protected Context context;
  protected ProgressDialog progressDialog;
  /**
   * Set on the background thread when runInBackground throws PaymentException. onPostExecute uses
   * it to pick handleFailure over handleResult. Other exceptions are not caught here.
   */
  protected PaymentException error;

  protected ServerTask(Context context)
  {
    this(context, ResourceLoader.getString(R.string.processing));
  }

  /**
   * The progress dialog cannot be cancelled by the user and stays up until onPostExecute dismisses
   * it.
   */
  protected ServerTask(Context context, String progressMessage)
  {
    this.context = context;
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(progressMessage);
    progressDialog.setCancelable(false);
  }

  @Override
  protected void onPreExecute()
  {
    // Marks a call in progress; onPostExecute sets it back to false.
    CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(true));
    // Lock orientation so it is either portrait or landscape, whichever is in effect
    if(!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
    {
      // Locking keeps the screen from rotating while the call runs. With IS_FORCE_PORTRAIT set,
      // the existing lock is left alone.
      if(CheckoutSession.getInstance().getBoolean("IS_PORTRAIT"))
      {
        CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      else
      {
        if(CheckoutSession.getInstance().getBoolean("IS_REVERSE_LANDSCAPE"))
        {
          CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else
        {
          CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
      }
    }
    progressDialog.show();
  }

  @Override
  protected Object doInBackground(Object... params)
  {
    try
    {
      // Runs off the UI thread, so implementations must not touch views. A null return counts as
      // success when no PaymentException was thrown.
      return runInBackground(params);
    }
    catch(PaymentException e)
    {
      error = e;
      return null;
    }
  }

  @Override
  protected void onPostExecute(Object result)
  {
    if(progressDialog.isShowing())
    {
      try
      {
        progressDialog.dismiss();
      }
      catch(Exception e)
      {// catch wrong state of activity
      }
    }
    CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(false));
    // Restores sensor-driven orientation only when portrait is not forced, matching the lock taken
    // in onPreExecute.
    if(!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
    {
      // Allow dynamic orientation changes after call is finished.
      CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    if(error == null)
    {
      handleResult(result);
    }
    else
    {
      handleFailure();
    }
  }

  /**
   * Run the given tasks in the background.
   *
   * @param params
   *          The given task parameters to be passed to the server.
   * @return The result of running the task. This is what {@link ServerTask#handleResult(Object)} receives as a parameter.
   * @throws PaymentException
   *           If anything went wrong in the implementation
   */
  protected abstract Object runInBackground(Object... params) throws PaymentException;

  /**
   * Handle the result of successfully running the server task.
   *
   * @param result
   *          The result of running the task.
   */
  protected abstract void handleResult(Object result);

  /**
   * Handle the result of a failure to run the server task.
   */
  protected abstract void handleFailure();
}

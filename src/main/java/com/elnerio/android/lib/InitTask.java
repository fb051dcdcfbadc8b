/*
 * Runs one server request off the UI thread behind a connecting message and, on success, opens the
 * checkout flow's initial screen. The step chosen at construction only decides how a failure is
 * handled. COMMON_INIT shows the error as a plain message. INVALID_SIGNATURE resets the stored
 * device key store and starts one fresh initialization task. Once the session carries FORCE_EXIT,
 * failures are not shown at all.
 */
package com.elnerio.android.lib;

import android.content.Context;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.request.InitializeRequest;
import com.elnerio.android.lib.request.ServerRequest;

/**
 * The Class InitTask.
 */
final class InitTask extends ServerTask {
		/** The Constant COMMON_INIT. */
		static final short 			COMMON_INIT 		= 0;
		
		/** The Constant INVALID_SIGNATURE. */
		static final short 		INVALID_SIGNATURE 	= 1;
		
		/** The step. */
		private int 			step;
		
		/** The outer. */
		final CheckoutActivity					activity;
		/**
		 * Instantiates a new inits the task.
		 * 
		 * @param activity
		 *            the activity
		 * @param context
		 *            the context
		 * @param step
		 *            the step
		 */
		protected InitTask(CheckoutActivity activity, Context context, final int step) {
			// The connecting string is handed to ServerTask as the progress text shown while the
			// request runs.
			super (context, ResourceLoader.getString(R.string.connecting));
			this.activity = activity;
			this.step = step;
		}

		/* (non-Javadoc)
		 * @see com.elnerio.android.lib.cardsupport.ServerTask#onPreExecute()
		 */
		@Override
		protected final void onPreExecute() {						
			super.onPreExecute();			
		}

		/* (non-Javadoc)
		 * @see com.elnerio.android.lib.cardsupport.ServerTask#handleFailure()
		 */
		@Override
		protected final void handleFailure() {			
			// SubscriptionTask sets FORCE_EXIT when its operation fails and has already shown its
			// own error, so nothing more is shown here.
			if (CheckoutSession.getInstance().getBoolean("FORCE_EXIT")) {
				return;
			}
			
			switch (step) {
			case COMMON_INIT:
				activity.showError(error.getMessage());
				break;
			case INVALID_SIGNATURE: //drop the stored symmetric key and retry with a full initialization
				// The flag and the key store deletion come before the retry, so the new
				// InitializeRequest runs as an unsecured first-time call; the retry uses
				// COMMON_INIT, so a second failure shows an error instead of retrying again.
				CheckoutSession.getInstance().put("IS_FIRST_TIME", Boolean.valueOf(true));
				DeviceSignature.deleteStore(context, DeviceSignature.keyStoreName);
				new InitTask(activity, context, InitTask.COMMON_INIT).execute(new ServerRequest[] {new InitializeRequest(context)});
				
				break;
			default:
				break;
			}
		}

		/* (non-Javadoc)
		 * @see com.elnerio.android.lib.cardsupport.ServerTask#handleResult(java.lang.Object)
		 */
		@Override
		protected final void handleResult(Object result) {
			// The result value is ignored, so the initial screen opens whether or not fund sources
			// came back.
			CheckoutFlow.getInstance().showInitialScreen();
		}

		/* (non-Javadoc)
		 * @see com.elnerio.android.lib.cardsupport.ServerTask#runInBackground(java.lang.Object[])
		 */
		@Override
		protected final Object runInBackground(Object... request) {
			// The request's execute must return a Boolean, as InitRequest and InitializeRequest
			// do; any other result type fails this cast.
			return (Boolean) ((ServerRequest) request[0]).execute();
		}
	}

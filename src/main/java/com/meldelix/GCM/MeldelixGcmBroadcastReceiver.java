package com.meldelix.GCM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "MeldelixGcmBroadcastReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that MeldelixGCMIntentService will handle the intent.
		Log.v(TAG, "*******MeldelixGcmBroadcastReceiver->onReceive called");

		ComponentName comp =
				new ComponentName(context.getPackageName(),
						MeldelixGCMIntentService.class.getName());
		
		// This must be set before the service starts, because the service drops messages while it
		// is null.
		MeldelixGCMIntentService.currentContext = context;

		try{
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
		}
		catch(Exception e){

		}
		// Reports success to the ordered broadcast whether or not the service started.
		setResultCode(Activity.RESULT_OK);
	}

}

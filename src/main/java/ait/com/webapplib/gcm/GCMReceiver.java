/*
 * Passes each received message intent to GCMService.startWakefullService, which starts the service
 * under a wake lock, then reports RESULT_OK to the broadcast.
 */
package ait.com.webapplib.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMReceiver extends WakefulBroadcastReceiver {

	public GCMReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMService.startWakefullService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}

}

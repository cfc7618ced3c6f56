/*
 * Abstract IntentService that handles two intents on its worker thread: incoming push messages and
 * registration requests. startWakefullService wraps a received message's extras in an
 * ACTION_ON_MESSAGE intent aimed at the subclass component. For data messages the service shows a
 * notification and passes the message to BaseActivity, then releases the wake lock. registerGCM
 * sends ACTION_REGISTER, which runs GCMRegister with the subclass's sender ID. Subclasses supply
 * the sender ID and the server upload, and may override parsing, notification building and
 * alwaysSendToken.
 */
package ait.com.webapplib.gcm;

import ait.com.webapplib.BaseActivity;
import ait.com.webapplib.common.Utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

public abstract class GCMService extends IntentService {

	public static final String ACTION_ON_MESSAGE = "ait.com.webapplib.actions.GCMService.message";
	public static final String ACTION_REGISTER = "ait.com.webapplib.actions.GCMService.register";
	
	static final String TAG = "GCMService";

	public GCMService() {
		super("GcmIntentService");
	}

	/**
	 * Returning true makes GCMRegister send the token even when it matches the stored one.
	 */
	protected boolean alwaysSendToken(){
		return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if(action.equals(ACTION_ON_MESSAGE)){
			Bundle msg = intent.getParcelableExtra("msg");
			String messageType = intent.getStringExtra("msgType");
			if (!msg.isEmpty()) {
				if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
						&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					// Only the plain message type reaches onMessage; send errors and deletion
					// notices are dropped.
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
						onMessage(msg);
					}
				}
			}
			// Releases the wake lock taken by startWakefulService; the register action is started
			// with plain startService and needs no release.
			GCMReceiver.completeWakefulIntent(intent);
		}else if(action.equals(ACTION_REGISTER)){
			String gcmSenderId = defineGCMSenderId();
			if(gcmSenderId != null && !gcmSenderId.isEmpty()){
				GCMRegister gcm = new GCMRegister(this, defineGCMSenderId());
				gcm.start();
			}
		}
	}

	/**
	 * Missing message text falls back to the whole bundle's string form, and the timestamp is the
	 * time this device handles it.
	 */
	protected GCMBaseMessage parseMessage(Bundle msg){
		String mess = msg.getString("message");
		if(mess == null)
			mess = msg.toString();
		return new GCMBaseMessage(msg.getString("title"), mess, Calendar.getInstance().getTimeInMillis(), msg.getString("link"));
	}

	protected void onMessage(Bundle msg) {
		GCMBaseMessage message = parseMessage(msg);
		// With the fixed ID 1, each new message replaces the previous notification.
		message.setNotificationId(1);

		Log.d(TAG, "onMessage: " + message.getMessage());

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, definePushNotification(message));

		BaseActivity.receivePushMessage(this, message);
	}

	public static void startWakefullService(Context context, Intent messageIntent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(messageIntent);
		Bundle msg = messageIntent.getExtras();

		Intent serviceIntent = new Intent(GCMService.ACTION_ON_MESSAGE);
		serviceIntent.setPackage(context.getPackageName());
		serviceIntent.setComponent(Utils.getGCMServiceImplComponent(context, serviceIntent));
		serviceIntent.putExtra("msg", msg);
		serviceIntent.putExtra("msgType", messageType);

		WakefulBroadcastReceiver.startWakefulService(context, serviceIntent);
	}

	public static void registerGCM(Context context) {

		Intent intent = new Intent(GCMService.ACTION_REGISTER);
		intent.setPackage(context.getPackageName());
		intent.setComponent(Utils.getGCMServiceImplComponent(context, intent));
		context.startService(intent);
	}

	protected Notification definePushNotification(GCMBaseMessage message){
		String msg = message.getMessage();
        Intent intent = Utils.getMainActivityIntent(this);
		intent.putExtra(BaseActivity.EXTRA_URL, message.getLink());
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
		// SINGLE_TOP reuses a running main activity instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code equals the notification ID, and FLAG_UPDATE_CURRENT replaces the extras
		// of an existing matching PendingIntent, so a tap opens the latest link.
		PendingIntent contentIntent = PendingIntent.getActivity(this, message.getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(Utils.getAppIcon(this))
				.setContentTitle(message.getTitle())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		builder.setContentIntent(contentIntent);
		return builder.build();
	}

	protected abstract String defineGCMSenderId();
	protected abstract boolean sendGCMTokenToServer(String gcmToken);
}

/*
 * Registers with Google Cloud Messaging and passes the resulting token to the application server,
 * on an AsyncTask background thread that start launches. Both phases retry after a 3000 ms sleep
 * and share the currentAttempts counter, which is reset to zero before each phase. The token goes
 * through Prefs only after the server accepts it. It is sent only when it differs from the stored
 * one, unless the service's alwaysSendToken returns true.
 */
package ait.com.webapplib.gcm;

import ait.com.webapplib.common.Prefs;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;

class GCMRegister {

	public static final String TAG = "GCM";

	static final int MAX_ATTEMPTS = 5;
	static final int RETRY_COOLDOWN = 3000;

	Prefs prefs;
	int currentAttempts = 0;
	WeakReference<GCMService> mRef;
	String[] mSenderIds;

	public GCMRegister(GCMService context, String... senderIds) {
		mRef = new WeakReference<GCMService>(context);
		mSenderIds = senderIds;
	}

	public void start() {
		GCMService service = mRef.get();

		if (service != null) {
			prefs = new Prefs(service);
			// Prefs gives an empty string when no token was saved, so on a first run any nonempty
			// new token differs from it and is sent.
			final String regId = prefs.getGCMRegId();
			registerInBackground(regId);
		}
	}

	private void registerInBackground(final String oldRegId) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				GCMService service = mRef.get();

				if (service != null) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(service);
					currentAttempts = 0;
					Log.d(TAG, "Registering token with Google...");
					String regId = registerWithGoogle(gcm);
					service = mRef.get();

					if (service != null) {
						if (regId != null && !regId.isEmpty() &&
								(oldRegId == null || !regId.equals(oldRegId) || service.alwaysSendToken())) {
							currentAttempts = 0;
							Log.d(TAG, "Sending token to application server...");
							sendRegIdToBackend(regId);
						}
					}
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Retries by recursion: on a null or empty result it sleeps and calls itself up to
	 * MAX_ATTEMPTS more times, so at most 6 register calls. An IOException or an interrupt stops
	 * the retries and returns whatever regId holds, possibly null.
	 */
	private String registerWithGoogle(GoogleCloudMessaging gcm) {
		String regId = null;

		try {
			regId = gcm.register(mSenderIds);

			if (regId == null || regId.isEmpty()) {
				if (currentAttempts < MAX_ATTEMPTS) {
					Log.w(TAG, "Retrying registering token with Google...");
					currentAttempts++;
					try {
						Thread.sleep(RETRY_COOLDOWN);
						regId = registerWithGoogle(gcm);
					} catch (InterruptedException e) {
					}
				} else {
					Log.w(TAG, "Cannot register token with Google!");
				}
			} else {
				Log.d(TAG, "GCM has been Registered.");
			}
		} catch (IOException e) {
			Log.e(TAG, "Error registering GCM with Google!");
		}

		return regId;
	}

	private void sendRegIdToBackend(String regId) {
		GCMService service = mRef.get();

		if (service != null) {
			boolean sent = false;

			try {
				// Any exception from the subclass counts as a failed send and takes the same retry
				// path.
				sent = service.sendGCMTokenToServer(regId);
			} catch (Exception e) {
				Log.e(GCMRegister.TAG, "Error sending token to server!");
				e.printStackTrace();
			}

			if (sent) {
				// Saved only on success, so a token the server never received is sent again on the
				// next start.
				prefs.saveGCMRegId(regId);
				Log.d(GCMRegister.TAG, "Token has been sent to server.");
			} else {
				if (currentAttempts < MAX_ATTEMPTS) {
					Log.w(GCMRegister.TAG, "Retrying sending token...");
					currentAttempts++;
					try {
						Thread.sleep(RETRY_COOLDOWN);
						sendRegIdToBackend(regId);
					} catch (InterruptedException e) {
					}
				} else {
					Log.w(GCMRegister.TAG, "Cannot sending token to server!");
				}
			}
		}
	}

}

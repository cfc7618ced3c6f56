package com.valvorix.webgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import ait.com.webapplib.TestActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import standin.PlayStore;

/**
 * Puts the stand-ins where Android would find the real services, and plays the parts Android and
 * the Play Store's purchase screen play.
 */
final class StandIns {

	/** Binds the Play Store stand-in where IabHelper looks for Google Play's billing service. */
	static PlayStore installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = Robolectric.setupService(PlayStore.class);
		Intent bind = new Intent(PlayStore.ACTION_BIND).setPackage(PlayStore.PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PlayStore.PACKAGE;
		info.serviceInfo.name = PlayStore.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PlayStore.PACKAGE, PlayStore.class.getName()), store.onBind(bind));
		return store;
	}

	/** The purchase screen closes: its answer goes back to the activity that started it. */
	static void answerPurchaseScreen(Activity activity, PlayStore store) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, store.purchaseScreenResult());
	}

	/** Runs the services the app has started, as Android would (bound ones are left to binding). */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		TestActivity.waitFor(condition, 10000);
	}
}

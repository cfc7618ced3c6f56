package ait.com.webapplib.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.UUID;

public class Utils {

	/**
	 * One id for this installation, made on the first call and kept in the app's preferences.
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
				Utils.class.getName(), Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static int getAppIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * The app's own service that handles the intent's action, or null when it has none.
	 */
	public static ComponentName getGCMServiceImplComponent(Context context, Intent intent) {
		Intent query = new Intent(intent.getAction());
		query.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services == null || services.isEmpty()) {
			return null;
		}
		return new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name);
	}

	/**
	 * An intent that starts this app's launcher activity.
	 */
	public static Intent getMainActivityIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

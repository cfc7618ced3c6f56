package com.valvorix.webgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * README's start: Android's start of the app, in Robolectric. The application comes from the
 * manifest; MainActivity goes through its lifecycle and gets the window's focus, and what the
 * screen holds is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();

		WebView webView = activity.findViewById(R.id.webView);
		System.out.println("application: " + activity.getApplication().getClass().getName());
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("JavaScript on: " + webView.getSettings().getJavaScriptEnabled());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		System.out.println("system UI flags: 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
		System.out.println("screen:");
		print(activity.findViewById(android.R.id.content), "  ");
	}

	static void print(View v, String indent) {
		String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
		String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
		String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + vis + text);
		if (v instanceof ViewGroup && !(v instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}

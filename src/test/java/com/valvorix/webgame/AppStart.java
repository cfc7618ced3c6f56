package com.valvorix.webgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ait.com.webapplib.TestActivity;
import ait.com.webapplib.common.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;
import standin.PlayStore;

/**
 * README's start: Android's start of the app, in Robolectric. The game server stand-in listens on
 * this machine and the Play Store stand-in is bound where Android would find Google Play. The
 * application comes from the manifest; MainActivity goes through its lifecycle and gets the
 * window's focus, the services it starts run, and what the screen holds is printed. Links given
 * as -Dstart.links=url,url are then followed as a page would, and each one's outcome printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		server.start();
		try {
			PlayStore store = StandIns.installPlayStore();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			controller.windowFocusChanged(true);
			StandIns.runStartedServices();
			// Lets start-up's background work (push registration, purchase restore) finish.
			TestActivity.settle(2000);
			printScreen(controller.get());
			System.out.println("push token stored: " + new Prefs(controller.get()).getGCMRegId());
			for (String link : System.getProperty("start.links", "").split(",")) {
				if (!link.isEmpty()) {
					follow(controller.get(), store, link);
				}
			}
		} finally {
			server.stop();
		}
	}

	static void follow(MainActivity activity, PlayStore store, String link) throws Exception {
		System.out.println("\nlink: " + link);
		WebView webView = activity.findViewById(R.id.webView);
		if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link)) {
			webView.loadUrl(link);
		}
		TestActivity.settle(2000);
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
		if (started != null && started.getAction().startsWith(PlayStore.ACTION_BIND)) {
			System.out.println("purchase screen answers");
			StandIns.answerPurchaseScreen(activity, store);
			TestActivity.settle(2000);
		}
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		printDialog();
	}

	static void printScreen(MainActivity activity) {

		WebView webView = activity.findViewById(R.id.webView);
		System.out.println("application: " + activity.getApplication().getClass().getName());
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("JavaScript on: " + webView.getSettings().getJavaScriptEnabled());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		System.out.println("system UI flags: 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
		System.out.println("screen:");
		print(activity.findViewById(android.R.id.content), "  ");
		printDialog();
	}

	static void printDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		} else {
			System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
		}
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

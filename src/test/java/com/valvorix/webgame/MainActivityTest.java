package com.valvorix.webgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import ait.com.webapplib.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheGameFullScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webView);

		assertEquals(Common.HOST, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString().endsWith("@@" + Utils.getUUID(activity)));
		ViewGroup error = activity.findViewById(R.id.error);
		assertNotNull(error.findViewById(R.id.btnRetry));
		assertEquals(0x1406, activity.getWindow().getDecorView().getSystemUiVisibility() & 0x1406);
	}
}

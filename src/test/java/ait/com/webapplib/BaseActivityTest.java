/*
 * Checks that a BaseActivity with no external-link pattern hands a mailto: link to a mail app
 * instead of loading it. The WebView's client must report the link as handled, and the started
 * activity must carry a SENDTO intent with the same URI and the address as its only recipient.
 */
package ait.com.webapplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links in a BaseActivity without an external-link pattern. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void mailtoLinkOpensAMailAppForTheAddress() {
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		WebView web = act.findViewById(R.id.webView);
		// A true result means the client took the URL itself, so the WebView does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@game.example"));
		// The started intent only wraps the mail intent, which travels in its EXTRA_INTENT extra.
		Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@game.example", mail.getDataString());
		assertArrayEquals(new String[]{"help@game.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}

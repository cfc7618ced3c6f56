/*
 * Runs MainActivity against a local GameServer to check push handling: sending and storing the
 * registration token, receiving GCM broadcasts, showing a message as a dialog in front or as a
 * notification in the background, and loading its link. The server starts before each test.
 * start() builds the activity and then runs the services it started, because Robolectric does not
 * run started services by itself. Registration finishes asynchronously, so tests poll with
 * idleUntil. tearDown waits for the stored token and reads controller, so every test must call
 * start() first.
 */
package com.valvorix.webgame;

import static com.valvorix.webgame.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import ait.com.webapplib.BaseActivity;
import ait.com.webapplib.common.Prefs;
import ait.com.webapplib.common.Utils;
import ait.com.webapplib.gcm.GCMBaseMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * A link on the app's own host, which the message's Go button is expected to load.
	 */
	static final String LINK = Common.HOST + "event/42";

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh server. Its fields are
	 * not cleared by stop, so a stop and a later start within one test keep what it recorded.
	 */
	GameServer server = new GameServer();
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// Lets this test's registration end here, so that no retry reaches the next test's server.
		idleUntil(tokenStored(controller.get()));
		// The activity is destroyed before the server stops, so nothing it does on the way down
		// meets a closed port.
		controller.pause().stop().destroy();
		server.stop();
	}

	/**
	 * The intent may be null. The services run here include the token registration that the later
	 * waits depend on.
	 */
	MainActivity start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		StandIns.runStartedServices();
		return controller.get();
	}

	Callable<Boolean> tokenStored(final Context context) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The token counts as stored once Prefs holds a non-empty registration id.
				return !new Prefs(context).getGCMRegId().isEmpty();
			}
		};
	}

	@Test
	public void tokenIsRegisteredStoredAndNotSentAgain() throws Exception {
		MainActivity activity = start(null);
		idleUntil(tokenStored(activity));
		// The stored token must match the one the server keeps for this device's UUID, after
		// exactly one request.
		assertEquals(new Prefs(activity).getGCMRegId(), server.token(Utils.getUUID(activity)));
		assertEquals(1, server.tokenRequests());

		controller.pause().stop().destroy();
		start(null);
		// A real one-second pause gives a second activity time to resend. The count stays at 1, so
		// a stored token is not sent again.
		Thread.sleep(1000);
		assertEquals(1, server.tokenRequests());
	}

	@Test
	public void refusedTokenIsTriedAgainAndStoredOnlyOnceTaken() throws Exception {
		// With the server down, the first registration is refused, and after one second nothing is
		// stored.
		server.stop();
		MainActivity activity = start(null);
		Thread.sleep(1000);
		assertTrue(new Prefs(activity).getGCMRegId().isEmpty());
		// Restarting on the same port lets the app's own retry succeed; the token is stored only
		// then.
		server.start();
		idleUntil(tokenStored(activity));
		assertEquals(new Prefs(activity).getGCMRegId(), server.token(Utils.getUUID(activity)));
	}

	void receive(String type, String link) throws Exception {
		// The broadcast carries the app's package as its category, plus title, message and link
		// extras; a null link is put as a null extra.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(BuildConfig.APPLICATION_ID)
				.putExtra("title", "News").putExtra("message", "Gold is on sale").putExtra("link", link);
		// Without a message_type extra, GoogleCloudMessaging.getMessageType reports a plain
		// message.
		if (type != null) {
			gcm.putExtra("message_type", type);
		}
		// Idling delivers the ordered broadcast, and running the started services then handles any
		// work the receiver started.
		controller.get().sendOrderedBroadcast(gcm, null);
		shadowOf(Looper.getMainLooper()).idle();
		StandIns.runStartedServices();
	}

	Callable<Boolean> popupShown() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		};
	}

	@Test
	public void messageIsShownInFrontAndGoLoadsItsLink() throws Exception {
		MainActivity activity = start(null);
		receive(null, LINK);
		idleUntil(popupShown());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(popup).getTitle().toString());
		assertEquals("Gold is on sale", shadowOf(popup).getMessage().toString());
		// While the activity is in front, the message is shown as a dialog and no notification is
		// posted.
		assertEquals(0, shadowOf(notifications(activity)).size());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LINK, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void pushBroadcastFromAnotherAppShowsNothing() throws Exception {
		MainActivity activity = start(null);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(activity.getPackageManager()).installPackage(other);
		// The broadcast is sent from another package's context, so the activity must ignore it and
		// show no dialog.
		activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BaseActivity.ACTION_RECEIVE_PUSH)
				.putExtra("msg", new GCMBaseMessage("Fake", "Tap here", 0, "http://elsewhere.example/")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void messageInBackgroundIsNotifiedAndItsTapOpensTheLink() throws Exception {
		MainActivity activity = start(null);
		// Pausing puts the app in the background, so the message must become a notification with
		// id 1.
		controller.pause();
		receive(null, LINK);
		final NotificationManager nm = notifications(activity);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("Gold is on sale", shadowOf(notification).getContentText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The notification's intent must target MainActivity, and delivering it on resume loads
		// the link.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		controller.newIntent(tap).resume();
		assertEquals(LINK, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	NotificationManager notifications(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void messageWithoutLinkOffersOkOnly() throws Exception {
		start(null);
		receive(null, null);
		idleUntil(popupShown());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Without a link there is no Go choice: the positive button reads "OK" and the negative
		// one is not visible.
		assertNotEquals(View.VISIBLE, popup.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void deletedMessagesNoticeShowsNothing() throws Exception {
		MainActivity activity = start(null);
		receive("deleted_messages", LINK);
		// The real pause gives any background handling time to finish before the checks that
		// nothing was shown.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, shadowOf(notifications(activity)).size());
	}

	@Test
	public void startedWithPushMessageShowsIt() throws Exception {
		// A message handed over in the launch intent's "pushMessage" extra is shown once the
		// activity starts.
		Intent intent = new Intent().putExtra("pushMessage", new GCMBaseMessage("News", "Gold is on sale", 0, LINK));
		start(intent);
		idleUntil(popupShown());
		assertEquals("Gold is on sale", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

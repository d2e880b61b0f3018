/*
 * Drives the push API of a started game against a local StandInServer under Robolectric. Local
 * pushes are checked through the shadow alarm manager, the notification list and the latest toast,
 * and remote pushes through the server's record of tokens and confirms. Each test starts its own
 * server and signs in as a guest with push off. Callbacks store their answer in small arrays that
 * TestSupport.await polls.
 */
package com.galvivo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Activity activity;
	private StandInServer server;
	private Auth.Account guest;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		// Registration waits for the test that asks for it.
		Configuration.setUsePush(false);
		activity = TestSupport.startGame();
		guest = TestSupport.signInAsGuest();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/**
	 * Reads afresh on every call, so the awaits below see notifications posted after the call
	 * began.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void localPushFiresAsANotificationOrAToastAndCanBeCancelled() throws Exception {
		Push.LocalPush localPush = new Push.LocalPush();
		localPush.noticeId = 7;
		localPush.title = "Energy";
		localPush.msg = "Your energy is full";
		// after is in seconds here: 60 becomes a trigger 60000 ms from now, as the alarm check
		// below shows.
		localPush.after = 60;
		Object[] reply = new Object[2];
		// The asserts follow with no await, so this callback has to run before registerLocalPush
		// returns.
		Push.registerLocalPush(localPush, (result, registered) -> { reply[1] = registered; reply[0] = result; });
		assertTrue(((ResultAPI) reply[0]).isSuccess());
		assertEquals(localPush, reply[1]);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// With after = 60 the alarm must fire near now + 60 × 1000 = 60000 ms; 5000 ms of slack
		// allows for the time spent since scheduling.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (System.currentTimeMillis() + 60000)) < 5000);

		// Sending the alarm's PendingIntent by hand fires it; with the game not resumed it appears
		// as a notification.
		alarm.operation.send();
		TestSupport.await("the notification", () -> notifications().size() == 1);
		assertEquals("Energy", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// Once resumed, the same alarm shows a toast instead, and the notification count stays at
		// one.
		PushImpl.getInstance().onResume(activity);
		alarm.operation.send();
		TestSupport.await("the toast", () -> ShadowToast.getLatestToast() != null);
		TextView title = ShadowToast.getLatestToast().getView().findViewById(Resource.getViewId(activity, "pushtoast_title"));
		assertEquals("Energy", title.getText().toString());
		assertEquals(1, notifications().size());
		PushImpl.getInstance().onPause(activity);

		// Unregistering by noticeId 7 must cancel the scheduled alarm, leaving none.
		Push.unregisterLocalPush(7);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void remotePushAgreementIsKeptByTheServer() throws Exception {
		Object[] set = new Object[1];
		Push.setRemotePush(new Push.RemotePush(true, false), (result, remotePush) -> set[0] = result);
		TestSupport.await("the agreement", () -> set[0] != null);
		Object[] get = new Object[2];
		// get[1] is set before get[0] because the await watches only get[0].
		Push.getRemotePush((result, remotePush) -> { get[1] = remotePush; get[0] = result; });
		TestSupport.await("the agreement read", () -> get[0] != null);
		Push.RemotePush agreement = (Push.RemotePush) get[1];
		assertTrue(agreement.isAgreeNotice);
		assertEquals(false, agreement.isAgreeNight);
	}

	@Test
	public void remoteMessagesShowAndAreConfirmedOnlyWithPushOn() throws Exception {
		// Turning push on and calling onCreate starts registration; the server keys the token by
		// the device id stored under auth.did.
		Configuration.setUsePush(true);
		PushImpl.getInstance().onCreate(activity);
		String did = Property.getInstance().getValue("auth.did");
		TestSupport.await("the token", () -> server.push.token(did) != null);
		assertEquals(Property.getInstance().getValue("push.regid_gcm"), server.push.token(did));

		Bundle message = new Bundle();
		message.putString("title", "Event");
		message.putString("msg", "Double gems today");
		message.putString("action", "interwork://hive/promotionshow?type=E1");
		message.putString("bulk_id", "B1");
		// The game must confirm this message to the server with the same bulk_id and carry the
		// action into the notification's content intent.
		GoogleCloudMessaging.send(activity, message);
		TestSupport.await("the confirm", () -> server.push.confirms().size() == 1);
		assertEquals("B1", server.push.confirms().get(0).getString("bulk_id"));
		Notification shown = notifications().get(0);
		assertEquals("interwork://hive/promotionshow?type=E1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("action"));

		// Turning push off and rerunning onCreate must remove the token on the server and in the
		// local property.
		Configuration.setUsePush(false);
		PushImpl.getInstance().onCreate(activity);
		TestSupport.await("the token's removal", () -> server.push.token(did) == null);
		assertNull(Property.getInstance().getValue("push.regid_gcm"));
	}
}

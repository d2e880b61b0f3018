/*
 * Schedules local notifications as AlarmManager broadcasts to LocalPushReceiver, reads and writes
 * the player's remote-push agreement through PushNetwork, and registers the device for remote
 * push. onCreate asks PushNetwork for the sender id, registers with GoogleCloudMessaging on a
 * worker thread and keeps the sender and token in Property; sendToken then hands the token to the
 * server. Incoming messages reach onMessage, which shows them and confirms them. isForeground,
 * kept by the lifecycle callbacks, decides whether show uses a toast or a notification whose tap
 * launches the app with the push's action extra.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.push.LocalPushReceiver;
import com.galvivo.impl.push.PushNetwork;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.DateFormat;
import java.util.Date;

/**
 * Local push scheduled with AlarmManager, the player's remote-push agreement on the push server,
 * and remote push: the device's token from the push service handed to the push server. A push
 * shows as a notification, or as a toast while the game is in front; its tap opens the game with
 * the push's action.
 */
public class PushImpl {

	/**
	 * Notification channel id on API 26 and up; creating the channel again with the same id on
	 * every show does not add a second channel.
	 */
	private static final String CHANNEL_ID = "hive_push";

	private static final PushImpl instance = new PushImpl();

	/**
	 * True between onResume and onPause of the game's activity; show reads it to choose a toast
	 * over a notification.
	 */
	private boolean isForeground = false;

	public static PushImpl getInstance() {
		return instance;
	}

	private PushImpl() {
	}

	/**
	 * Loads the stored properties from the configured context on first use, so every read and
	 * write below sees the stored values.
	 */
	private static Property property() {
		Property property = Property.getInstance();
		if (!property.isLoaded())
			property.loadProperties(Configuration.getContext());
		return property;
	}

	/** With push on, the device registers with the push service and the push server. */
	public void onCreate(final Activity activity) {
		// With push off, a token kept from an earlier run is withdrawn on the server and
		// forgotten; nothing is sent when no token was kept.
		if (!Configuration.getUsePush()) {
			if (property().getValue("push.regid_gcm") != null) {
				PushNetwork.getInstance().token_unreg(null);
				property().setValue("push.regid_gcm", null);
			}
			return;
		}
		// First asks the server for the sender id; registration goes on only after a transport
		// success with errno 0.
		PushNetwork.getInstance().sender(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				final PushNetwork.ResponseSender sender = new PushNetwork.ResponseSender(response.content);
				if (!result.isSuccess() || sender.errno != 0) {
					Logger.w(Push.TAG, "sender: " + result + " " + sender);
					return;
				}
				// GoogleCloudMessaging.register blocks on the network, so it runs on its own
				// thread rather than in the HTTP callback.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String token = GoogleCloudMessaging.getInstance(activity).register(sender.sender);
							// Sender and token are stored before sendToken because sendToken reads
							// the token back from Property; a failed register leaves the earlier
							// values in place.
							property().setValue("push.senderid", sender.sender);
							property().setValue("push.regid_gcm", token);
							sendToken();
						} catch (Exception e) {
							Logger.w(Push.TAG, "push registration: " + e);
						}
					}
				}, "PushRegistration").start();
			}
		});
	}

	/** The kept token to the push server, under the device and the signed-in account. */
	public void sendToken() {
		// Without a kept token, as before registration has finished or after push was turned off,
		// nothing is sent.
		if (property().getValue("push.regid_gcm") == null)
			return;
		PushNetwork.getInstance().token_reg(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Logger.i(Push.TAG, "token_reg: " + result);
			}
		});
	}

	/**
	 * Lifecycle hooks of the game's activity; the only thing they change is the foreground flag
	 * that show reads.
	 */
	public void onResume(Activity activity) {
		isForeground = true;
	}

	public void onPause(Activity activity) {
		isForeground = false;
	}

	public void onDestroy(Activity activity) {
		isForeground = false;
	}

	/**
	 * PendingIntent matching ignores extras, so the intent built here with only the id matches the
	 * one set at registration, and unregisterLocalPush can cancel by id alone. FLAG_UPDATE_CURRENT
	 * makes a new registration under the same id replace the old extras.
	 */
	private static PendingIntent alarm(Context context, int noticeId, Push.LocalPush localPush) {
		Intent intent = new Intent(context, LocalPushReceiver.class);
		if (localPush != null)
			intent.putExtra("title", localPush.title).putExtra("msg", localPush.msg).putExtra("noticeId", localPush.noticeId);
		return PendingIntent.getBroadcast(context, noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void registerLocalPush(Push.LocalPush localPush, Push.LocalPushListener listener) {
		if (localPush == null) {
			// A null push fails at once; the listener itself must not be null.
			listener.onRegisterLocalPush(new ResultAPI(-1, "no local push"), null);
			return;
		}
		Context context = Configuration.getContext();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device. after is taken as seconds:
		// after = 60 sets now + 60000 ms. Setting again with the same noticeId replaces the
		// earlier alarm, and the listener is answered right away, not when the alarm fires.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + localPush.after * 1000, alarm(context, localPush.noticeId, localPush));
		listener.onRegisterLocalPush(new ResultAPI(), localPush);
	}

	/**
	 * Cancels whatever alarm is set for the id; nothing happens when none is.
	 */
	public void unregisterLocalPush(int noticeId) {
		Context context = Configuration.getContext();
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(context, noticeId, null));
	}

	public void getRemotePush(final Push.RemotePushListener listener) {
		// Called only to make sure the stored properties are loaded before the request is made.
		property();
		PushNetwork.getInstance().agree_v1_get(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				PushNetwork.ResponseAgreeV1Get agree = new PushNetwork.ResponseAgreeV1Get(response.content);
				if (!result.isSuccess() || agree.errno != 0) {
					// A transport failure is passed on as it is; a server-side errno becomes a -8
					// result carrying the server's message.
					listener.onPushToken(result.isSuccess() ? new ResultAPI(-8, agree.error) : result, null);
					return;
				}
				// The agreement is built from the ad and night flags the server returned.
				listener.onPushToken(new ResultAPI(), new Push.RemotePush(agree.ad_push, agree.night_push));
			}
		});
	}

	public void setRemotePush(final Push.RemotePush remotePush, final Push.RemotePushListener listener) {
		if (remotePush == null) {
			listener.onPushToken(new ResultAPI(-1, "no remote push"), null);
			return;
		}
		property();
		PushNetwork.getInstance().agree_v1_set(remotePush, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				PushNetwork.ResponseAgreeV1Set agree = new PushNetwork.ResponseAgreeV1Set(response.content);
				if (!result.isSuccess() || agree.errno != 0) {
					listener.onPushToken(result.isSuccess() ? new ResultAPI(-8, agree.error) : result, null);
					return;
				}
				// Answers with the push the caller sent, not with one read back from the server.
				listener.onPushToken(new ResultAPI(), remotePush);
			}
		});
	}

	/** A remote message: shown, then confirmed to the push server. */
	public void onMessage(Context context, Bundle data) {
		// Shown before the confirm request, so a failed confirm never keeps the message from
		// showing.
		show(context, data.getString("title"), data.getString("msg"), data.getString("action"));
		PushNetwork.getInstance().confirm(data, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				Logger.i(Push.TAG, "confirm: " + result);
			}
		});
	}

	/** As a toast on layout push_toast while the game is in front, else as a notification on push_notification. */
	public void show(Context context, String title, String msg, String action) {
		if (isForeground) {
			// Layout and view ids are resolved by name through Resource on every call.
			View view = LayoutInflater.from(context).inflate(Resource.getLayoutId(context, "push_toast"), null);
			((TextView) view.findViewById(Resource.getViewId(context, "pushtoast_title"))).setText(title);
			((TextView) view.findViewById(Resource.getViewId(context, "pushtoast_msg"))).setText(msg);
			Toast toast = new Toast(context);
			toast.setView(view);
			// Top of the screen, full width.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		String packageName = context.getPackageName();
		RemoteViews views = new RemoteViews(packageName, Resource.getLayoutId(context, "push_notification"));
		views.setTextViewText(Resource.getViewId(context, "pushnotification_title"), title);
		views.setTextViewText(Resource.getViewId(context, "pushnotification_msg"), msg);
		views.setTextViewText(Resource.getViewId(context, "pushnotification_timestamp"), DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));

		// When the package manager gives no launch intent, falls back to a MAIN/LAUNCHER intent
		// limited to this package.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (open == null)
			open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		// NEW_TASK is needed to start an activity from a context that is not an activity;
		// SINGLE_TOP hands the intent to a running top instance instead of stacking a new one.
		open.putExtra("action", action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Masking to 31 bits keeps the id non-negative. Because it comes from the clock, each show
		// gets its own notification and its own PendingIntent request code, so a new push does not
		// overwrite the previous one's action extra.
		int id = (int) (System.currentTimeMillis() & 0x7fffffff);

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist from API 26; older versions use the builder without a
		// channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// setContent puts the custom RemoteViews in place of the standard layout, while the title
		// and text are still set on the builder; AutoCancel removes the notification when it is
		// tapped.
		builder.setSmallIcon(Resource.getDrawableId(context, "ic_c2s_notification_small_icon"))
				.setContentTitle(title).setContentText(msg).setContent(views).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notifications.notify(id, builder.build());
	}
}

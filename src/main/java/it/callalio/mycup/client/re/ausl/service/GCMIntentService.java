/*
 * Receives Google Cloud Messaging intents handed over by the wakeful broadcast receiver, logs
 * send-error and deleted-message events, and turns data messages into system notifications.
 * onHandleIntent runs on the IntentService worker thread, passes ordinary messages to
 * sendNotification, then releases the receiver's wake lock. sendNotification builds either a
 * reminder notification (type "R", which needs an appointment code and a yyyyMMddHHmm date) or an
 * info notification (type "I", which needs non-empty text). Both paths increase the application's
 * received-notification counter and use it plus NOTIFICATION_START_ID as both the PendingIntent
 * request code and the notification id.
 */
package it.callalio.mycup.client.re.ausl.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.activity.AppointmentActivity;
import it.callalio.mycup.client.re.ausl.activity.AppointmentsActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.receiver.GCMBroadcastReceiver;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GCMIntentService extends IntentService {
	/**
	 * Extra keys put on the intent that opens an activity when the user taps a notification.
	 */
	public static final String EXTRA_NOTIFICATION_CLICKED = "notificationClicked";
	public static final String EXTRA_NOTIFICATION_APPOINTMENT_DATE = "notificationAppointmentDate";
	public static final String EXTRA_NOTIFICATION_TEXT = "notificationText";
	
	/**
	 * Offset added to the counter to form ids; if the counter becomes 3 after increment, the id
	 * and request code are 4.
	 */
	public static final int NOTIFICATION_START_ID = 1;

	private static final String LOG_TAG = "GCM_SERVICE";
	
	/**
	 * Values of the message's "type" field; any other value, or a missing one, produces no
	 * notification.
	 */
	private static final String TYPE_INFO = "I";
	private static final String TYPE_REMINDER = "R";
	
	/**
	 * The name identifies the IntentService worker thread.
	 */
	public GCMIntentService() {
		super("myCUPGCMService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// A message with no extras is neither logged nor shown, but the wake lock below is still
		// released.
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM will be
			 * extended in the future with new message types, just ignore any message types you're
			 * not interested in, or that you don't recognize.
			 */ 
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(LOG_TAG, "GCM sent error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(LOG_TAG, "GCM sent deleted messages notification: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(LOG_TAG, "GCM sent message: " + extras.toString());
				// Only regular data messages reach the notification builder; the other two types
				// are only logged.
				sendNotification(extras);
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Send the Notification object.
	 * @param extras the GCM message data
	 */
	private void sendNotification(Bundle extras) {
		// The keys "type", "apid", "apdt" and "text" are the fields of the push payload.
		String notificationType = extras.getString("type");
		
		if(TYPE_REMINDER.equals(notificationType)) {
			String title = getString(R.string.message_notification_type_reminder);
			String revocationCode = extras.getString("apid");
			Date appointmentDate = null;
			try {
				String appointmentDateText = extras.getString("apdt");
				if(appointmentDateText != null) {
					// Parsed in the Italy time zone, so "201407281200" means 12:00 Italian time
					// whatever the device's zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALIAN);
					dateFormat.setTimeZone(CommonUtil.ITALY_TIMEZONE);
					appointmentDate = dateFormat.parse(appointmentDateText);
				}
			} catch (ParseException e) {
				// A parse failure leaves appointmentDate null, so the check below drops the
				// notification.
				Log.e(LOG_TAG, "Appointment date bad format, skipping notification");
			}
			
			if(revocationCode == null || appointmentDate == null) {
				// Do not show notification
				return;
			}
			
			ApplicationInstance app = (ApplicationInstance)this.getApplication();
			// The counter is increased before the local lookup, so a reminder later dropped for a
			// non-coming appointment still uses up a number.
			app.setReceivedNotifications(app.getReceivedNotifications() + 1);
			
			String text = getString(R.string.message_notification_reminder_text, CommonUtil.formatDateWithDayBeforeTime(appointmentDate, false), CommonUtil.formatTime(appointmentDate));
			String summary = getString(R.string.message_notification_reminder_summary);

			// Looks the code up in the local database; null means the appointment is not stored on
			// this device.
			Appointment appointment = AppointmentDao.getInstance().findByCode(this, app.getAppDb(), revocationCode);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			
			if(appointment != null) {
				// Appointment found locally
				
				if(appointment.getStatus() != Appointment.APPOINTMENT_COMING) {
					// Do not show notification
					return;
				}
				
				Intent resultIntent = new Intent();
				resultIntent.setClass(this, AppointmentActivity.class);
				resultIntent.putExtra(EXTRA_NOTIFICATION_CLICKED, true);
				// Both branches carry the notified date so the opened screen knows which
				// appointment was meant.
				resultIntent.putExtra(EXTRA_NOTIFICATION_APPOINTMENT_DATE, appointmentDate);
				// Prepare also appointment serialized data
				resultIntent.putExtra(AppointmentActivity.EXTRA_APPOINTMENT, appointment);
				
				// Builds the back stack from the declared parents of the target activity, so Back
				// leads to those parents instead of leaving the app.
				stackBuilder.addParentStack(AppointmentActivity.class);
				stackBuilder.addNextIntent(resultIntent);
			} else {
				// No stored appointment
				Intent resultIntent = new Intent();
				// Without a local copy, the appointments list opens instead of a single
				// appointment.
				resultIntent.setClass(this, AppointmentsActivity.class);
				resultIntent.putExtra(EXTRA_NOTIFICATION_CLICKED, true);
				resultIntent.putExtra(EXTRA_NOTIFICATION_APPOINTMENT_DATE, appointmentDate);
				
				stackBuilder.addParentStack(AppointmentsActivity.class);
				stackBuilder.addNextIntent(resultIntent);
			}
			
			// Distinct request codes keep pending intents from sharing extras; FLAG_UPDATE_CURRENT
			// refreshes the extras if a code repeats.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(app.getReceivedNotifications() + NOTIFICATION_START_ID, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Devices at API 14 or later get the plain icon, and older ones get the coloured
			// variant.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.drawable.ic_notification : R.drawable.ic_notification_colored)
				    .setContentTitle(title)
				    .setContentText(text)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(text).setSummaryText(summary))
				    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_notification_reminder))
				    .setAutoCancel(true);
			
			// Uses the default lights and sound, but not vibration.
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
			
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the id grows with each notification, a new one is added beside earlier ones
			// instead of replacing them.
			mNotificationManager.notify(app.getReceivedNotifications() + NOTIFICATION_START_ID, mBuilder.build());
		} else if(TYPE_INFO.equals(notificationType)) {
			String title = getString(R.string.message_notification_type_info);
			String text = extras.getString("text");
			
			// Empty text drops the message before the counter is touched.
			if(CommonUtil.isEmpty(text)) {
				return;
			}
			
			ApplicationInstance app = (ApplicationInstance)this.getApplication();
			app.setReceivedNotifications(app.getReceivedNotifications() + 1);
			
			String summary = getString(R.string.message_notification_info_summary);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
						
			Intent resultIntent = new Intent();
			resultIntent.setClass(this, HomeActivity.class);
			resultIntent.putExtra(EXTRA_NOTIFICATION_CLICKED, true);
			// The home screen receives the message text itself, since no appointment is linked.
			resultIntent.putExtra(EXTRA_NOTIFICATION_TEXT, text);
			
			stackBuilder.addParentStack(HomeActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(app.getReceivedNotifications() + NOTIFICATION_START_ID, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.drawable.ic_notification : R.drawable.ic_notification_colored)
				    .setContentTitle(title)
				    .setContentText(text)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(text).setSummaryText(summary))
				    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_notification_reminder))
				    .setAutoCancel(true);
			
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
			
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(app.getReceivedNotifications() + NOTIFICATION_START_ID, mBuilder.build());
		}
	}
}

// Small replacement of the Support Library NotificationCompat for this app: hands on to the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/**
		 * Takes only BigTextStyle, where the Support Library accepts any NotificationCompat.Style;
		 * the style is handed on as its platform Notification.BigTextStyle.
		 */
		public Builder setStyle(BigTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigTextStyle {
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}

		public BigTextStyle setSummaryText(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}
	}
}

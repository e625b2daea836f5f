// Small replacement of the Support Library TaskStackBuilder for this app: hands on to the platform TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
	private final android.app.TaskStackBuilder builder;

	private TaskStackBuilder(Context context) {
		builder = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
		builder.addParentStack(sourceActivityClass);
		return this;
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		builder.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		return builder.getPendingIntent(requestCode, flags);
	}
}

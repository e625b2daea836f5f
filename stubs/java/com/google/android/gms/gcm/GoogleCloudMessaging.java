// Plain stand-in of Google Play services' GoogleCloudMessaging for this app (no push service):
// register gives a registration id derived from the app and the senders, getMessageType reads an intent as GCM delivers it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object per call, unlike the library's singleton.
		return new GoogleCloudMessaging(context);
	}

	// The same app and senders always get the same id
	public String register(String... senderIds) throws IOException {
		return UUID.nameUUIDFromBytes((context.getPackageName() + Arrays.toString(senderIds)).getBytes()).toString();
	}

	// GCM delivers on action RECEIVE; a normal message has no message_type extra
	public String getMessageType(Intent intent) {
		if(!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}

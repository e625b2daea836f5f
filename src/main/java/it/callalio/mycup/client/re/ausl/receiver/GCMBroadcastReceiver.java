package it.callalio.mycup.client.re.ausl.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import it.callalio.mycup.client.re.ausl.service.GCMIntentService;

/**
 * Riceve i messaggi GCM e li passa a GCMIntentService tenendo il dispositivo sveglio
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Avvia il servizio con il wake lock, rilasciato da GCMIntentService
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// The explicit component makes this package's service receive the message whatever its
		// action. The wake lock is held from here on.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}

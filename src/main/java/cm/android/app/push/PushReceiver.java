/*
 * Forwards the push-init broadcast to PushService. Each received intent with that action starts
 * the service with the same action and a copy of the broadcast's extras.
 */
package cm.android.app.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cm.android.sdk.content.BaseBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReceiver extends BaseBroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger("Push");

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info("intent = " + intent);
		// This action string must match the one added in createIntentFilter and the one
		// PushService checks in onStartService, or the service is never started.
		if ("cm.android.intent.action.PUSH_SERVICE_INIT".equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, PushService.class);
			serviceIntent.setAction("cm.android.intent.action.PUSH_SERVICE_INIT");
			serviceIntent.putExtras(intent.getExtras());
			context.startService(serviceIntent);
		}
	}

	@Override
	public IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cm.android.intent.action.PUSH_SERVICE_INIT");
		return filter;
	}

}

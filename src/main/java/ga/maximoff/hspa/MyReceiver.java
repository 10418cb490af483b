/*
 * Starts BgService whenever a broadcast reaches this receiver, whatever the intent's action.
 */
package ga.maximoff.hspa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
	public MyReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, BgService.class));
	}
}

/*
 * Each broadcast it receives starts ScanBtA2DPService through the receiving context, using an
 * intent with no extras.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RepeatingAlarmService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceLauncher = new Intent(context, ScanBtA2DPService.class);
	    context.startService(serviceLauncher);
	}
}

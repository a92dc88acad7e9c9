package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Started service behind Start and Stop. While it runs, SERVICERUNNING is "true" and a repeating
 * alarm sends a broadcast to RepeatingAlarmService every TIMER minutes.
 */
public class BtService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putString("SERVICERUNNING", "true").commit();
		long Interval = Integer.parseInt(sharedPreferences.getString("TIMER", "3")) * 60 * 1000L;
		// The same PendingIntent replaces the alarm already set, so a restart leaves one alarm.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Interval, getAlarmIntent());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent());
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SERVICERUNNING", "false").commit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	private PendingIntent getAlarmIntent() {
		return PendingIntent.getBroadcast(this, 0, new Intent(this, RepeatingAlarmService.class), 0);
	}
}

/*
 * Robolectric tests of BtService. One test starts the service and checks the running flag and that
 * one repeating alarm exists at the TIMER interval. It then starts it again with a new TIMER,
 * expects that alarm to be replaced rather than a second one added, destroys the service, and
 * expects the flag to read false with no alarms left. The other test fires the scheduled alarm's
 * PendingIntent and expects the broadcast to end in a ScanBtA2DPService start. Both tests read
 * preferences and the alarm shadow through fields built from the same application.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void runningServiceKeepsOneAlarmAtTimer() {
		ServiceController<BtService> service = Robolectric.buildService(BtService.class).create().startCommand(0, 1);
		assertEquals("true", prefs.getString("SERVICERUNNING", null));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// No TIMER is saved yet, so the default "3" gives 3 * 60 * 1000 = 180000 ms.
		assertEquals(3 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		prefs.edit().putString("TIMER", "10").commit();
		// BtService reuses the same PendingIntent, so this second start replaces the alarm: the
		// count stays 1 and the interval becomes 10 * 60 * 1000 = 600000 ms.
		service.startCommand(0, 2);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(10 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		// Destroying the service must cancel the alarm and write "false", leaving the scheduled
		// list empty.
		service.destroy();
		assertEquals("false", prefs.getString("SERVICERUNNING", null));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmStartsTheReconnect() throws Exception {
		Robolectric.buildService(BtService.class).create().startCommand(0, 1);
		// Sending the operation delivers the broadcast, and idling the main looper lets the
		// receiver run before the started service is read.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScanBtA2DPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

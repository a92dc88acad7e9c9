/*
 * Tests MainService's wakeful start. startMainService must start the service while a wake lock is
 * held. Creating and starting the service must broadcast BROADCAST_ACTION with the Value extras
 * "Create" then "Start", in that order. The lock must be released only once the service's own
 * worker looper has run its queued work.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	@Test
	public void wakefulStartBroadcastsAndReleasesLock() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> values = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				values.add(intent.getStringExtra("Value"));
			}
		}, new IntentFilter(MainService.BROADCAST_ACTION));

		MainService.startMainService(app, new Intent(app, MainService.class));
		// The latest lock from the PowerManager shadow is the one startMainService took, and it
		// must be held before the service runs.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());

		// The service is built with the intent that startMainService recorded as started.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
		// Broadcasts reach the receiver only when the main looper is idled, here after create and
		// again after start.
		shadowOf(Looper.getMainLooper()).idle();
		service.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Create", "Start"), values);

		// The worker looper is read from the field mServiceLooper by reflection; idling it runs
		// the start work, after which the lock must no longer be held.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		assertFalse(lock.isHeld());
	}
}

/*
 * Robolectric tests of MainActivity's main screen against a faked adapter with three bonded
 * devices, one of them nameless. Each test seeds the default shared preferences and launches the
 * activity through launch(). It then drives the list, the check boxes, the spinner or the buttons
 * and checks the saved preference strings, the BtService start and stop records, and the
 * notification with id 10112. launch() empties the start and stop records made while the activity
 * is set up, so later assertions see only what the test's own clicks or selections caused.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
// Measured as on a device, so that the device list has room for its rows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private Application app;
	private SharedPreferences prefs;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		// This device has a null name; the list count of 2 in mainScreenRestoresSavedState expects
		// it to be left out.
		bonded.add(device("00:11:22:33:44:00", null));
		bonded.add(device("00:11:22:33:44:01", "Car Kit"));
		bonded.add(device("00:11:22:33:44:02", "Speaker"));
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/**
	 * Gets the device for the address from the adapter and sets its name on the shadow; a null
	 * name models a device that reports none.
	 */
	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * setup() creates, starts and resumes the activity, and idling runs its queued main-looper
	 * work before the service records are emptied.
	 */
	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
		while (shadowOf(app).getNextStoppedService() != null);
		return activity;
	}

	private Notification notification() {
		// Returns the notification posted with id 10112, or null when none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10112);
	}

	private void assertBtService(Intent intent) {
		assertEquals(BtService.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void mainScreenRestoresSavedState() {
		// The adapter starts off so the launch is expected to turn it on; the saved state chooses
		// Speaker, sets GATT off and marks the service as running.
		shadowOf(adapter).setEnabled(false);
		prefs.edit().putString("DEVICES", "Speaker").putString("UseGATT", "false").putString("SERVICERUNNING", "true").commit();
		MainActivity activity = launch();

		assertTrue(adapter.isEnabled());
		assertEquals(2, activity.Lv.getCount());
		// HashSet order is not fixed, so rows are found by name, and with two rows the other one
		// is at 1 - speaker.
		int speaker = activity.list.indexOf("Speaker");
		assertTrue(activity.Lv.isItemChecked(speaker));
		assertFalse(activity.Lv.isItemChecked(1 - speaker));
		// UseHEADSET was never saved, yet its box must be checked, so an absent flag counts as on.
		assertTrue(activity.chkHeadset.isChecked());
		assertFalse(activity.chkGatt.isChecked());
		// With no TIMER saved the spinner shows "3", and it holds 59 choices.
		assertEquals("3", activity.Spinner1.getSelectedItem());
		assertEquals(59, activity.Spinner1.getCount());
		// A running service means Start is disabled, Stop is enabled and the notification is
		// already showing.
		assertFalse(activity.buttonStart.isEnabled());
		assertTrue(activity.buttonStop.isEnabled());
		assertNotNull(notification());
	}

	@Test
	public void noAdapterShowsAlert() {
		// Makes the adapter look unsupported, so the activity must show the alert with an Ok
		// button instead of a device list.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth adapter not found", shadowOf(dialog).getTitle());
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void tappingRowsTogglesChosenDevices() {
		MainActivity activity = launch();
		int car = activity.list.indexOf("Car Kit");
		tap(activity, car);
		tap(activity, 1 - car);
		// Two chosen devices are saved as one string, joined by "|"; tapping Car Kit again removes
		// it and unchecks its row.
		assertEquals("Car Kit|Speaker", prefs.getString("DEVICES", null));
		tap(activity, car);
		assertEquals("Speaker", prefs.getString("DEVICES", null));
		assertFalse(activity.Lv.isItemChecked(car));
		assertTrue(activity.Lv.isItemChecked(1 - car));
	}

	@Test
	public void tappingScrolledRowSavesItsDevice() {
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		// Twenty more named devices, 10 to 29, make the list longer than the screen, so the last
		// row exists as a child view only after scrolling.
		for (int i = 10; i < 30; i++) {
			bonded.add(device("00:11:22:33:44:" + i, "Device " + i));
		}
		shadowOf(adapter).setBondedDevices(bonded);
		MainActivity activity = launch();
		int last = activity.list.size() - 1;
		// setSelection scrolls to the last row, and idling lets layout run so tap can find its
		// view.
		activity.Lv.setSelection(last);
		shadowOf(Looper.getMainLooper()).idle();
		tap(activity, last);
		assertEquals(activity.list.get(last), prefs.getString("DEVICES", null));
	}

	private void tap(MainActivity activity, int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position; the position is passed as the id too.
		activity.Lv.performItemClick(activity.Lv.getChildAt(position - activity.Lv.getFirstVisiblePosition()), position, position);
	}

	@Test
	public void optionBoxesSaveTheirFlags() {
		prefs.edit().putString("SERVICERUNNING", "true").commit();
		MainActivity activity = launch();
		CheckBox[] boxes = {activity.chkHeadset, activity.chkHealt, activity.chkGatt, activity.chkA2dp, activity.ChkPowerOn, activity.ChkTethering};
		String[] keys = {"UseHEADSET", "UseHEALTH", "UseGATT", "UseA2DP", "PowerOnBluetooth", "UseTethering"};
		for (int i = 0; i < boxes.length; i++) {
			// Every flag already reads "true" before its click, so launching saves each option,
			// and one click must save "false".
			assertEquals("true", prefs.getString(keys[i], null));
			boxes[i].performClick();
			// The key is the failure message, so a failing assertion names the flag.
			assertEquals(keys[i], "false", prefs.getString(keys[i], null));
		}
		// While the service runs, the clicks must stop BtService and start it again, and the
		// assertNull proves there is no second start.
		assertBtService(shadowOf(app).getNextStoppedService());
		assertBtService(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void timerChoiceRestartsRunningService() {
		prefs.edit().putString("SERVICERUNNING", "true").commit();
		MainActivity activity = launch();
		// Position 9 must save TIMER as "10"; since SERVICERUNNING is true the service is stopped
		// and started again, and BtService reads TIMER when it starts.
		activity.Spinner1.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10", prefs.getString("TIMER", null));
		assertBtService(shadowOf(app).getNextStoppedService());
		assertBtService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startRunsServiceAndNotifies() {
		MainActivity activity = launch();
		assertTrue(activity.buttonStart.isEnabled());
		assertNull(notification());
		activity.buttonStart.performClick();
		assertBtService(shadowOf(app).getNextStartedService());
		assertFalse(activity.buttonStart.isEnabled());
		assertTrue(activity.buttonStop.isEnabled());
		Notification notification = notification();
		assertEquals("Auto connect Bluetooth Devices", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The service is running", notification.extras.getString(Notification.EXTRA_TEXT));
		// The last of the intents saved in the notification's content PendingIntent must open
		// MainActivity.
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
	}

	@Test
	public void stopEndsServiceAndNotification() {
		prefs.edit().putString("SERVICERUNNING", "true").commit();
		MainActivity activity = launch();
		assertNotNull(notification());
		// Stop must end BtService, swap which button is enabled and remove the notification.
		activity.buttonStop.performClick();
		assertBtService(shadowOf(app).getNextStoppedService());
		assertTrue(activity.buttonStart.isEnabled());
		assertFalse(activity.buttonStop.isEnabled());
		assertNull(notification());
	}
}

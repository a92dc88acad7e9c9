/*
 * Robolectric tests of ScanBtA2DPService's reconnect run. Three shadow subclasses stand in for the
 * headset connect, A2DP connect and PAN tethering calls, and each one appends "PROFILE argument"
 * to the static list calls, which setUp clears. setUp bonds four devices, one nameless and one not
 * chosen, installs headset and A2DP proxies, and saves "Car Kit|Speaker" with the headset, health,
 * GATT and A2DP flags on. Each test then runs the service, or the PAN listener alone, and compares
 * calls with the proxy and adapter state.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothPan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers the three recording shadows for this test class, so every headset, A2DP and PAN object
 * the service uses goes through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanBtA2DPServiceTest.RecordingHeadset.class, ScanBtA2DPServiceTest.RecordingA2dp.class, ScanBtA2DPServiceTest.RecordingPan.class})
public class ScanBtA2DPServiceTest {

	/** Calls that reached the radio, as "PROFILE argument". */
	static final List<String> calls = new ArrayList<>();

	@Implements(BluetoothHeadset.class)
	public static class RecordingHeadset extends ShadowBluetoothHeadset {
		@Override
		@Implementation
		protected boolean connect(BluetoothDevice device) {
			calls.add("HEADSET " + device.getName());
			return super.connect(device);
		}
	}

	@Implements(BluetoothA2dp.class)
	public static class RecordingA2dp extends ShadowBluetoothA2dp {
		@Implementation
		protected boolean connect(BluetoothDevice device) {
			calls.add("A2DP " + device.getName());
			addDevice(device, BluetoothProfile.STATE_CONNECTED);
			return true;
		}
	}

	@Implements(BluetoothPan.class)
	public static class RecordingPan extends ShadowBluetoothPan {
		@Implementation
		protected void setBluetoothTethering(boolean value) {
			calls.add("PAN " + value);
			setBluetoothTetheringOn(value);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private BluetoothAdapter adapter;
	private BluetoothHeadset headset;
	private BluetoothA2dp a2dp;
	private BluetoothDevice nameless, carKit, speaker;

	@Before
	public void setUp() {
		calls.clear();
		adapter = BluetoothAdapter.getDefaultAdapter();
		nameless = device("00:11:22:33:44:00", null);
		carKit = device("00:11:22:33:44:01", "Car Kit");
		speaker = device("00:11:22:33:44:02", "Speaker");
		// The LinkedHashSet fixes the bonded order, so Car Kit's calls come before Speaker's;
		// Watch is bonded but not chosen.
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(nameless, carKit, speaker, device("00:11:22:33:44:03", "Watch")));
		shadowOf(adapter).setBondedDevices(bonded);
		headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		// These proxies are what the adapter hands to the service's profile listeners.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		prefs.edit().putString("DEVICES", "Car Kit|Speaker").putString("UseHEADSET", "true").putString("UseHEALTH", "true")
				.putString("UseGATT", "true").putString("UseA2DP", "true").commit();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void startService() {
		Robolectric.buildService(ScanBtA2DPService.class).create().startCommand(0, 1);
	}

	@Test
	public void reconnectsChosenDevicesOnEachEnabledProfile() {
		shadowOf(headset).addConnectedDevice(nameless);
		// Speaker is already connected on headset, so headset connect is expected for Car Kit
		// only, while both chosen devices get A2DP connect and the nameless device and Watch get
		// nothing.
		shadowOf(headset).addConnectedDevice(speaker);
		startService();
		// The adapter starts off and no PowerOnBluetooth flag is saved, yet it ends on, so an
		// absent flag means power on.
		assertTrue(adapter.isEnabled());
		assertEquals(List.of("HEADSET Car Kit", "A2DP Car Kit", "A2DP Speaker"), calls);
		assertTrue(a2dp.getConnectedDevices().contains(carKit));
		// Both proxies must be closed once the run ends.
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
	}

	@Test
	public void adapterOffWithoutPowerOnDoesNothing() {
		// With PowerOnBluetooth "false" the off adapter stays off, no profile is called and the
		// headset proxy set in setUp is left open.
		prefs.edit().putString("PowerOnBluetooth", "false").commit();
		startService();
		assertFalse(adapter.isEnabled());
		assertTrue(calls.isEmpty());
		assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
	}

	@Test
	public void panListenerTurnsTetheringOnOnlyWhenOff() {
		BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);
		// BTPanServiceListener is an inner class, so it needs an enclosing ScanBtA2DPService, here
		// built with new rather than through Robolectric.
		ScanBtA2DPService.BTPanServiceListener listener = new ScanBtA2DPService().new BTPanServiceListener(app);
		listener.onServiceConnected(BluetoothProfile.PAN, pan);
		assertTrue(pan.isTetheringOn());
		// Tethering is already on for the second connection, so it must not be set again and calls
		// holds a single entry.
		listener.onServiceConnected(BluetoothProfile.PAN, pan);
		assertEquals(List.of("PAN true"), calls);
	}
}

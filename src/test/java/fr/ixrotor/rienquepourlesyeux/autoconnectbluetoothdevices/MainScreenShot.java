package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts the app in its host, Robolectric, with two paired devices from Robolectric's Bluetooth
 * shadow, and saves the main screen as target/main-screen.png. Not part of the test run: the
 * README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenShot {

	@Test
	public void saveMainScreen() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		String[] names = {"Car Kit", "Speaker"};
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + (i + 1));
			shadowOf(device).setName(names[i]);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * A Spinner subclass that adds nothing; its one constructor passes context and XML attributes to
 * Spinner.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The timer Spinner of activity_main.
 */
public class MySpinner extends Spinner {

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Lets the user pick paired Bluetooth devices, profile checkboxes and a timer value from 1 to 59,
 * saves each choice as a string in the default SharedPreferences, and starts or stops BtService.
 * onCreate builds every control, restores its saved state, turns the adapter on if it is off,
 * lists the bonded device names and checks the rows saved under "DEVICES". The listeners write
 * each change back through savePreferences. The Start and Stop buttons start or stop the service,
 * switch which button is enabled and show or cancel the status notification. Button state at
 * launch is taken from the "SERVICERUNNING" preference.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Each box mirrors one preference key holding "true" or "false".
	 */
	CheckBox chkHeadset, chkHealt, chkGatt,chkA2dp, ChkPowerOn;
	CheckBox ChkTethering;
	Button buttonStart, buttonStop;

	ListView Lv;
	/**
	 * Names shown in the ListView, in the order getBondedDevices returns them.
	 */
	ArrayList<String> list = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	/**
	 * Names the user has chosen, saved as one "|"-joined string under "DEVICES".
	 */
	ArrayList<String> SelectedDevices = new ArrayList<String>();
	public BluetoothAdapter mBluetoothAdapter = null;
	public BluetoothSocket socket = null;
	MySpinner Spinner1 ;
	/**
	 * Timer value kept as its text ("1" to "59"), not as a spinner index.
	 */
	public String TimerDefaultValue = "";
	SharedPreferences sharedPreferences;
	
	/**
	 * The same id is used to post and to cancel the notification, so one notification is replaced
	 * rather than stacked.
	 */
	private int NOTIFICATION = 10112;
	NotificationManager mNotificationManager;
	/**
	 * True only while onCreate runs, so the checkbox listener can tell restored state from a user
	 * change.
	 */
	boolean StartInProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Set before the boxes are restored below, because each setChecked call fires the
		// checked-change listener.
		StartInProgress = true;
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStop = (Button) findViewById(R.id.buttonStop);
		chkHeadset = (CheckBox) findViewById(R.id.checkBox2);
		chkHeadset.setOnCheckedChangeListener(listener);
		chkHeadset.setOnTouchListener(Touchlistener);
		chkHealt = (CheckBox) findViewById(R.id.checkBox3);
		chkHealt.setOnCheckedChangeListener(listener);
		chkHealt.setOnTouchListener(Touchlistener);
		chkGatt = (CheckBox) findViewById(R.id.checkBox4);
		chkGatt.setOnCheckedChangeListener(listener);
		chkGatt.setOnTouchListener(Touchlistener);
		chkA2dp = (CheckBox) findViewById(R.id.checkBox5);
		chkA2dp.setOnCheckedChangeListener(listener);
		chkA2dp.setOnTouchListener(Touchlistener);
		ChkTethering = (CheckBox) findViewById(R.id.checkBox1);
		ChkTethering.setOnCheckedChangeListener(listener);
		ChkTethering.setOnTouchListener(Touchlistener);
		ChkPowerOn = (CheckBox) findViewById(R.id.checkBoxPowerOn);
		ChkPowerOn.setOnCheckedChangeListener(listener);
		ChkPowerOn.setOnTouchListener(Touchlistener);
		// Values are stored as text, so Boolean.valueOf turns "true" into true and any other text
		// into false. The default "true" means a box whose key was never saved starts checked.
		chkHeadset.setChecked(Boolean.valueOf(sharedPreferences.getString("UseHEADSET", "true")));
		chkHealt.setChecked(Boolean.valueOf(sharedPreferences.getString("UseHEALTH", "true")));
		chkGatt.setChecked(Boolean.valueOf(sharedPreferences.getString("UseGATT", "true")));
		chkA2dp.setChecked(Boolean.valueOf(sharedPreferences.getString("UseA2DP", "true")));
		ChkTethering.setChecked(Boolean.valueOf(sharedPreferences.getString("UseTethering", "true")));
		ChkPowerOn.setChecked(Boolean.valueOf(sharedPreferences.getString("PowerOnBluetooth", "true")));
		
		// Spinner element
		Spinner1 = (MySpinner) findViewById(R.id.spinner1);
		// Spinner Drop down elements
		List<String> listTime = new ArrayList<String>();
		// Fills entries "1" to "59", so index = value - 1.
		for(int i=1;i<60;i++){listTime.add(String.valueOf(i));}
		TimerDefaultValue = sharedPreferences.getString("TIMER", "3");				
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, listTime);        
        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        // attaching data adapter to spinner
        Spinner1.setAdapter(dataAdapter);
        // getPosition returns the index of the matching text. For example, the default "3" is at
        // index 2. If the saved text is not in the list, it returns -1.
        int spinnerPosition = dataAdapter.getPosition(TimerDefaultValue);
        try {Spinner1.setSelection(spinnerPosition, true );}catch(Exception e){}
       
       
        Spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				try {
					// The selected text is saved, not the position, which is why getPosition is
					// used on restore.
					TimerDefaultValue = Spinner1.getSelectedItem().toString();
					savePreferences("TIMER", TimerDefaultValue);
					// A running service is stopped and started again. Otherwise a stop is still sent.
					if (Boolean.parseBoolean(sharedPreferences.getString("SERVICERUNNING", "false")) == true) {
						stopService(new Intent(getApplicationContext(), BtService.class));
						startService(new Intent(getApplicationContext(), BtService.class));
					}else{
						stopService(new Intent(getApplicationContext(), BtService.class));
					}
				} catch(Exception e) {}						
			}
		});
		Spinner1.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	event.getAction();
		        return false;
		    }
		});
		
		Lv= (ListView) findViewById(R.id.ListViewBt);
		Lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggle the clicked device in the selection
				for (int i=0;i<Lv.getChildCount();i++) {
					TextView text = (TextView) Lv.getChildAt(i); 				
					if (position == Lv.getFirstVisiblePosition() + i) {
						// The selection is kept by name, so two paired devices with the same name
						// are selected or cleared together.
						if (SelectedDevices.contains(text.getText().toString()) == true) {
							SelectedDevices.remove(text.getText().toString());
						}else if (SelectedDevices.contains(text.getText().toString()) == false) {
							SelectedDevices.add(text.getText().toString());
						}
					}
				}
				// Joins names with "|". For example, "A" and "B" are saved as "A|B", and onCreate
				// splits on the same character.
				String TempList = "";
				for (int i=0;i<SelectedDevices.size();i++) {
					if (TempList.equals("")) { TempList = SelectedDevices.get(i);
					}else{ TempList = TempList + "|" + SelectedDevices.get(i);}
				}				
				// The whole selection is rewritten on every click, so the saved string always
				// matches SelectedDevices.
				savePreferences("DEVICES", TempList);
			}
		});
		buttonStart.setOnClickListener(this);
		buttonStop.setOnClickListener(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter !=null)
		{		
			if (!mBluetoothAdapter.isEnabled()) {
				// enable() returns before the adapter is on, so the sleep gives it time before the
				// bonded devices are read.
				mBluetoothAdapter.enable(); //Enable bluetooth directly! 
				try { Thread.sleep(3000);} catch (InterruptedException e) { e.printStackTrace(); }
			}
			// Splitting an empty saved string gives one empty entry. It matches no listed name,
			// and the join in the click listener drops it while the result is still empty.
			String[] TempList = sharedPreferences.getString("DEVICES", "").split("\\|");
			for (int i=0;i<TempList.length;i++) {
				SelectedDevices.add(TempList[i]);
			}			
			if (mBluetoothAdapter !=null) {
				Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
				for(BluetoothDevice device : devices) {
					// A device that reports no name can't be chosen by name, and is not listed.
					if (device.getName() != null) list.add(device.getName());
				}
				// simple_list_item_checked draws a check mark per row, which CHOICE_MODE_MULTIPLE
				// below keeps in step with setItemChecked.
				adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_checked,list);		
				Lv.setAdapter(adapter);
			}
			Lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);	
			try { Thread.sleep(100);} catch (InterruptedException e) { }

			// Restores the check marks by name, so a saved name with no paired device is kept in
			// SelectedDevices but has no row.
			for (int i=0;i<Lv.getCount();i++) {
				String Txt = (String) Lv.getItemAtPosition(i);
				if (SelectedDevices.contains(Txt)) {Lv.setItemChecked(i, true);}
			}
						
			// The buttons and notification follow the saved running flag, not a check of the
			// service itself.
			if (Boolean.parseBoolean(sharedPreferences.getString("SERVICERUNNING", "false")) == true) {
				buttonStart.setEnabled(false);
				buttonStop.setEnabled(true);
				showNotification();
			} else {
				buttonStart.setEnabled(true);
				buttonStop.setEnabled(false);
			}
		} else {
			// Without an adapter the list stays empty and both buttons keep their layout state;
			// only this dialog is shown.
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);		
			dlgAlert.setMessage(
					"The Bluetooth adapter was not found." +
					System.getProperty("line.separator") + "Have you bluetooth on your device ?" + 
					System.getProperty("line.separator") + "Bluetooth is turned on ?" +
					System.getProperty("line.separator") + "Have you already paired a Bluetooth device ?" 
			);
			dlgAlert.setTitle("Bluetooth adapter not found");
			dlgAlert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {// if this button is clicked, just close the dialog box and do nothing
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
		// From here on, a tethering change restarts or stops the service.
		StartInProgress = false;
	}

	/**
	 * Start issues startService and shows the notification. Stop issues stopService and cancels
	 * the notification only if showNotification has already obtained the manager.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonStart: {
			startService(new Intent(this, BtService.class));
			buttonStart.setEnabled(false);
			buttonStop.setEnabled(true);
			showNotification();
			break;			
		}
		case R.id.buttonStop: {
			stopService(new Intent(this, BtService.class));
			buttonStart.setEnabled(true);
			buttonStop.setEnabled(false);
			if (mNotificationManager !=null) {
				mNotificationManager.cancel(NOTIFICATION);
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	
	/**
	 * Every box saves its own key. Only the tethering box also stops the service, and starts it
	 * again if the saved flag says it was running. Any exception is swallowed, so a failed save
	 * leaves the box and the stored value out of step.
	 */
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressLint("Wakelock")
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		try {
			switch (buttonView.getId()) {
				case R.id.checkBoxPowerOn: {
					if (ChkPowerOn.isChecked())
					{savePreferences("PowerOnBluetooth", "true");}							
					else{savePreferences("PowerOnBluetooth", "false");}
					break;			
				}
				case R.id.checkBox1: {

					if (ChkTethering.isChecked())
					{savePreferences("UseTethering", "true");}							
					else{savePreferences("UseTethering", "false");}	
					// Skipped while onCreate restores the box, because its setChecked fires this listener
					// as well.
					if (StartInProgress == false) {
						if (Boolean.parseBoolean(sharedPreferences.getString("SERVICERUNNING", "false")) == true) {
							stopService(new Intent(getApplicationContext(), BtService.class));
							startService(new Intent(getApplicationContext(), BtService.class));
						}else{
							stopService(new Intent(getApplicationContext(), BtService.class));
						}
					}
					break;			
				}
				case R.id.checkBox2: {
					if (chkHeadset.isChecked())
					{savePreferences("UseHEADSET", "true");}							
					else{savePreferences("UseHEADSET", "false");}
					break;			
				}
				case R.id.checkBox3: {
					if (chkHealt.isChecked())
					{savePreferences("UseHEALTH", "true");}							
					else{savePreferences("UseHEALTH", "false");}
					break;			
				}
				case R.id.checkBox4: {
					if (chkGatt.isChecked())
					{savePreferences("UseGATT", "true");}							
					else{savePreferences("UseGATT", "false");}
					break;			
				}
				case R.id.checkBox5: {
					if (chkA2dp.isChecked())
					{savePreferences("UseA2DP", "true");}							
					else{savePreferences("UseA2DP", "false");}
					break;
				}
				default:
					break;
			}				
		} catch (Exception e) {}
		}
	};
	
	/**
	 * Returning false leaves the touch unconsumed, so the box still toggles and the checked-change
	 * listener runs.
	 */
	private View.OnTouchListener Touchlistener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	 /**
	  * TaskStackBuilder gives the tap target MainActivity's parent stack, so Back from the
	  * reopened screen follows that stack. FLAG_UPDATE_CURRENT reuses any existing PendingIntent
	  * for request code 0 and updates its extras. Failures are ignored, leaving no notification.
	  */
	 private void showNotification() {
		 try {
	        // Builds the notification and issues it.
	        NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
	                        .setSmallIcon(R.drawable.ic_launcher)
	                        .setContentTitle("Auto connect Bluetooth Devices")
	                        .setContentText("The service is running");	        
	        Intent resultIntent = new Intent(this, MainActivity.class);
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        stackBuilder.addParentStack(MainActivity.class);
	        stackBuilder.addNextIntent(resultIntent);
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(resultPendingIntent);
	        // Kept in the field so the Stop button can cancel the same notification.
	        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // NOTIFICATION allows the notification to be cancelled later on.
	        mNotificationManager.notify(NOTIFICATION, mBuilder.build());
		 } catch (Exception e) {
		 }
	    }
	
	 /**
	  * commit() writes synchronously, and its boolean result is ignored. This reads the same
	  * default preferences file as the field set in onCreate, so later reads through that field
	  * see the new value.
	  */
	 private void savePreferences(String Key, String Value) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(Key, Value);
			editor.commit();
		} catch (Exception e) {}
	}
	 
}

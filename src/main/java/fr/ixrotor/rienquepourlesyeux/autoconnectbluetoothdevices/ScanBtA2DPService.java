/*
 * Service that, each time it is started, reads a list of device names and profile switches from
 * the default shared preferences and tries to connect the matching bonded Bluetooth devices.
 * StartScanBt loads the settings into the public fields, powers the adapter on if allowed, then
 * asks the adapter for a proxy of each switched-on profile. The anonymous ServiceListener does the
 * work when each proxy arrives: for each selected name it looks for a device already connected on
 * that profile, otherwise calls the profile's hidden connect method by reflection on matching
 * bonded devices, then closes the proxy. When tethering is switched on, each callback also builds
 * a BluetoothPan object by reflection, whose BTPanServiceListener turns Bluetooth tethering on if
 * it is off.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScanBtA2DPService extends Service {

	/**
	 * Default adapter, set in StartScanBt and later read by the profile callbacks to list bonded
	 * devices and close proxies; it stays null on hardware without Bluetooth, in which case no
	 * proxy is requested and nothing else runs.
	 */
	public BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Entries from the DEVICES preference, cleared and refilled by each StartScanBt and read by
     * the callbacks when they fire, so a callback sees whatever list is current at that moment. A
     * device matches an entry when the entry contains the device's name as a substring, e.g. entry
     * "Car Kit" matches a device named "Car".
     */
    ArrayList<String> SelectedDevices = new ArrayList<String>();
    
    /**
     * Profile switches loaded from preferences in StartScanBt; each one both decides whether a
     * proxy is requested and gates the matching branch in the callback. These initial values are
     * replaced on every scan by the preference defaults, where only HEADSET and PowerOnBluetooth
     * default to true.
     */
    public boolean UseHEADSET = false;
    public boolean UseHEALTH = false;
    public boolean UseGATT = false;
    public boolean UseA2DP = false;
    /**
     * Only checked inside the profile callback, so tethering is attempted only when at least one
     * of the four profile switches is on and its proxy connects.
     */
    public boolean UseTethering = false;
    public boolean PowerOnBluetooth = true;
		
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	/**
	 * Each start request runs a full scan again; the Intent and start id go no further than the
	 * superclass call.
	 */
	@Override 
	public void onStart(Intent intent,int startid) {
		super.onStart(intent,startid); 				
		StartScanBt();
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs on the caller's thread up to the proxy requests; the connecting itself happens later in
	 * the listener callbacks, once per requested profile. It stops early when there is no adapter,
	 * or when the adapter is off and PowerOnBluetooth is false.
	 */
	public void StartScanBt()
	{
		//----------------------------------------------------------------------
		// on recupere le  contenu des préférences
		// on recupere la liste des terminaux bluetooth connus a l'etat actuel du telephone
		// on recupere le peripherique connecte via bluetooth, si c'est le cas.
		SelectedDevices.clear();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ScanBtA2DPService.this);
    	
    	// Entries are separated by a pipe, escaped because split takes a regex where a bare |
    	// would match the empty string; e.g. "Headset|Car Kit" gives two entries. Trailing empty
    	// pieces are dropped by split.
    	String[] TempList = sp.getString("DEVICES", "" ).split("\\|");
    	    	
    	for(int i = 0;i<TempList.length;i++)
    	{ 
    		SelectedDevices.add(TempList[i]);
    	}
    	
    	// Switches are stored as strings; Boolean.valueOf yields true only for "true" in any
    	// letter case, so any other text turns a switch off.
    	UseHEADSET = Boolean.valueOf(sp.getString("UseHEADSET", "true"));
    	UseHEALTH = Boolean.valueOf(sp.getString("UseHEALTH", "false"));
    	UseGATT = Boolean.valueOf(sp.getString("UseGATT", "false"));
    	UseA2DP = Boolean.valueOf(sp.getString("UseA2DP", "false"));
    	UseTethering = Boolean.valueOf(sp.getString("UseTethering", "false"));
    	PowerOnBluetooth = Boolean.valueOf(sp.getString("PowerOnBluetooth", "true"));
    	
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (mBluetoothAdapter != null)
    	{
    		if (mBluetoothAdapter.isEnabled() == false)
    		{
    			if (PowerOnBluetooth == false)
    				return;
    			
    			// enable() only starts the power-on and returns before the adapter is ready, so
    			// the thread waits three seconds before asking for profile proxies; the calling
    			// thread is blocked for that time.
    			mBluetoothAdapter.enable();
    			try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		
    	
	    	// recuperation de la liste des terminaux
			// recuperation de la connexion actuelle SI c'est un headset
			// recuperation de l'etat du Bluetooth PUIS connexion de tout s'il le faut. :)    	
	    	
	    	BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {         
	            // Called for each proxy requested below; profile tells which one arrived and proxy
	            // is that profile's object, so the cast in each branch matches the profile it has
	            // just checked.
	            public void onServiceConnected(int profile, BluetoothProfile proxy) {
	                
	            	// Each callback is handled by the branch of its own profile, when that profile's
	            	// flag is on.
	            	if (UseHEADSET)
	            	{
	                	if (profile == BluetoothProfile.HEADSET) {  
	                		// For each selected entry, first look for a device already connected
	                		// on this profile, and only if none matches fall back to the bonded
	                		// list. Every bonded device whose name the entry contains gets a
	                		// connect call, so one entry can trigger several.
	                		for(int i = 0;i<SelectedDevices.size();i++)
	                    	{
	                			boolean Connected = false;
	                			BluetoothHeadset btheadset = (BluetoothHeadset) proxy;
	                			List<BluetoothDevice> devices = btheadset.getConnectedDevices();
	                			if (devices.size() != 0)
	                			{
	                				for (BluetoothDevice device : devices)
	                				{	                        		
	                					// Null names are skipped because String.contains throws on
	                					// a null argument.
	                					if (device.getName() != null && SelectedDevices.get(i).contains(device.getName()))
	                						Connected = true;
	                				}
	                			}
	                			if (Connected == false)
	                			{
				                    // Bonded devices are fetched again for each entry that is not
				                    // yet connected.
				                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();                
				                    if(bondedDevices != null) {
				                        for(BluetoothDevice bondedDevice : bondedDevices) {
				                            if (bondedDevice.getName() != null && SelectedDevices.get(i).contains(bondedDevice.getName()))
				                            {	                            		
				                            	// API non dans SDK ! :(
				                            	// on va utiliser la reflection in java ...
				        			
				                            	try {
				                            	// connect(BluetoothDevice) is not public on this
				                            	// class, so it is looked up by reflection and made
				                            	// accessible before being invoked on the proxy; any
				                            	// reflection failure is printed and the loop goes on
				                            	// with the next bonded device.
				                            	Method connect = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
				                            	if(connect == null){
				                            		Log.e(this.getClass().getName(),"Connect is null!");
				                            	}				                            	
				                            	connect.setAccessible(true);
				                            	connect.invoke(proxy, bondedDevice);
				                            	} catch (NoSuchMethodException e) {
				                            		e.printStackTrace();
				                            	} catch (IllegalAccessException e) {
				                            		e.printStackTrace();
				                            	} catch (IllegalArgumentException e) {
				                            		e.printStackTrace();
				                            	} catch (InvocationTargetException e) {
				                            		e.printStackTrace();
				                            	}
				                            }
				                        }
				                    }
	                			}
	                		}
	                		// Closed only after all entries are handled, since the proxy is used
	                		// throughout the loop; the HEALTH, GATT and A2DP branches end the same
	                		// way.
	                		mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy); 
	                	}
	            	}
	            	// try to connect Health profile
	            	{
	            		if (UseHEALTH)
	            		{
		            		if (profile == BluetoothProfile.HEALTH) {
		            			for(int i = 0;i<SelectedDevices.size();i++)
		                    	{
		                			boolean Connected = false;
		                			// Same pattern as the headset branch, with the proxy cast to
		                			// BluetoothHealth and the hidden connect looked up on that
		                			// class.
		                			BluetoothHealth btHEALTH = (BluetoothHealth) proxy;
		                			List<BluetoothDevice> devices = btHEALTH.getConnectedDevices();
		                			if (devices.size() != 0)
		                			{
		                				for (BluetoothDevice device : devices)
		                				{	                        		
		                					if (device.getName() != null && SelectedDevices.get(i).contains(device.getName()))
		                						Connected = true;
		                				}
		                			}
		                			if (Connected == false)
		                			{
					                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();                
					                    if(bondedDevices != null) {
					                        for(BluetoothDevice bondedDevice : bondedDevices) {
					                            if (bondedDevice.getName() != null && SelectedDevices.get(i).contains(bondedDevice.getName()))
					                            {	                            		
					                            	// API non dans SDK ! :(
					                            	// on va utiliser la reflection in java ...
					        			
					                            	try {
					                            	Method connect = BluetoothHealth.class.getDeclaredMethod("connect", BluetoothDevice.class);
					                            	if(connect == null){
					                            		Log.e(this.getClass().getName(),"Connect is null!");
					                            	}				                            	
					                            	connect.setAccessible(true);
					                            	connect.invoke(proxy, bondedDevice);
					                            	} catch (NoSuchMethodException e) {
					                            		e.printStackTrace();
					                            	} catch (IllegalAccessException e) {
					                            		e.printStackTrace();
					                            	} catch (IllegalArgumentException e) {
					                            		e.printStackTrace();
					                            	} catch (InvocationTargetException e) {
					                            		e.printStackTrace();
					                            	}
					                            }
					                        }
					                    }
		                			}
		                		}
		            			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEALTH, proxy); 
		            			
		            		}
	            		}
	            	{
	            		// try to connect GATT
	            		if (UseGATT)
	            		{
		            		if (profile == BluetoothProfile.GATT) {
		            			for(int i = 0;i<SelectedDevices.size();i++)
		                    	{
		                			boolean Connected = false;
		                			// Same pattern again, with the proxy cast to BluetoothGatt and
		                			// connect looked up on BluetoothGatt.
		                			BluetoothGatt btGatt = (BluetoothGatt) proxy;
		                			List<BluetoothDevice> devices = btGatt.getConnectedDevices();
		                			if (devices.size() != 0)
		                			{
		                				for (BluetoothDevice device : devices)
		                				{	                        		
		                					if (device.getName() != null && SelectedDevices.get(i).contains(device.getName()))
		                						Connected = true;
		                				}
		                			}
		                			if (Connected == false)
		                			{
					                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();                
					                    if(bondedDevices != null) {
					                        for(BluetoothDevice bondedDevice : bondedDevices) {
					                            if (bondedDevice.getName() != null && SelectedDevices.get(i).contains(bondedDevice.getName()))
					                            {	                            		
					                            	// API non dans SDK ! :(
					                            	// on va utiliser la reflection in java ...
					        			
					                            	try {
					                            	Method connect = BluetoothGatt.class.getDeclaredMethod("connect", BluetoothDevice.class);
					                            	if(connect == null){
					                            		Log.e(this.getClass().getName(),"Connect is null!");
					                            	}				                            	
					                            	connect.setAccessible(true);
					                            	connect.invoke(proxy, bondedDevice);
					                            	} catch (NoSuchMethodException e) {
					                            		e.printStackTrace();
					                            	} catch (IllegalAccessException e) {
					                            		e.printStackTrace();
					                            	} catch (IllegalArgumentException e) {
					                            		e.printStackTrace();
					                            	} catch (InvocationTargetException e) {
					                            		e.printStackTrace();
					                            	}
					                            }
					                        }
					                    }
		                			}
		                		}
		            			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, proxy); 
		            			
		            		}
					
	            		}
		            	// A2DP
		            	{
		            		if (UseA2DP)
		            		{
			            		// try to connect A2DP Headset
			                	if (profile == BluetoothProfile.A2DP) {              		
			                		for(int i = 0;i<SelectedDevices.size();i++)
			                    	{
			                			boolean Connected = false;
			                			// Same pattern for audio sinks, with the proxy cast to
			                			// BluetoothA2dp and connect looked up on BluetoothA2dp.
			                			BluetoothA2dp btA2dp = (BluetoothA2dp) proxy;
			                			List<BluetoothDevice> devices = btA2dp.getConnectedDevices();
			                			if (devices.size() != 0)
			                			{
			                				for (BluetoothDevice device : devices)
			                				{	                        		
			                					if (device.getName() != null && SelectedDevices.get(i).contains(device.getName()))
			                					{
		                            				Connected = true;
			                					}
			                				}
			                			}
			                			if (Connected == false)
			                			{
						                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();                
						                    if(bondedDevices != null) {
						                        for(BluetoothDevice bondedDevice : bondedDevices) {
						                            if (bondedDevice.getName() != null && SelectedDevices.get(i).contains(bondedDevice.getName()))
						                            {	                            		
						                            	// API non dans SDK ! :(
						                            	// on va utiliser la reflection in java ...
						        			
						                            	try {
						                            	Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
						                            	if(connect == null){
						                            		Log.e(this.getClass().getName(),"Connect is null!");
						                            	}				                            	
						                            	connect.setAccessible(true);
						                            	connect.invoke(proxy, bondedDevice);
						                            	} catch (NoSuchMethodException e) {
						                            		e.printStackTrace();
						                            	} catch (IllegalAccessException e) {
						                            		e.printStackTrace();
						                            	} catch (IllegalArgumentException e) {
						                            		e.printStackTrace();
						                            	} catch (InvocationTargetException e) {
						                            		e.printStackTrace();
						                            	}
						                            }
						                        }
						                    }
			                			}
			                		}
			                		mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy); 
			                	}
		            		}           	
		            	}
	            	}
	            	
	            	}
	            	// Si le tethering est autorisé.
	            	if (UseTethering)
	            	{
	    		    	// Runs on every profile callback while tethering is on, after the
	    		    	// per-profile branch, so with two profiles switched on a PAN object is
	    		    	// built twice. The one-second pause delays this step; an interruption just
	    		    	// ends the wait early.
	    		    	try
	    		    	{
	    		    		Thread.sleep(1000);
	    		    	}
	    		    	catch (InterruptedException e)
	    		    	{
	    		    		;
	    		    	}
	    		    	
	    		    	Object mPan = null;
	    		    	Method mIsBTTetheringOn = null;
	    		    	// Empty parameter array, used both to look up the no-argument
	    		    	// isTetheringOn and, when passed to invoke, as an empty argument list.
	    		    	Class[] noparams = new Class[0];    		    	
	    		    
	    		    	// BluetoothPan is not public API, so the class, its isTetheringOn method
	    		    	// and its (Context, ServiceListener) constructor are all reached by
	    		    	// reflection. The new instance is given a BTPanServiceListener, whose
	    		    	// callback does the check-and-enable step.
	    		    	try {
	    		    		// TODO : permission check ????
	    		    		Class<?> classBluetoothPan = Class.forName("android.bluetooth.BluetoothPan");
	    		    		
		    		    	mIsBTTetheringOn = classBluetoothPan.getDeclaredMethod("isTetheringOn", noparams);
		    		    	Constructor<?> BTPanCtor = classBluetoothPan.getDeclaredConstructor(Context.class,
		    		    	BluetoothProfile.ServiceListener.class);
		    		    		
	    		    		BTPanCtor.setAccessible(true);
	    		    		mPan = BTPanCtor.newInstance(getApplicationContext(),new BTPanServiceListener(getApplicationContext()));
	    		    	} catch (ClassNotFoundException e) {
	    		    		e.printStackTrace();
	    		    	} catch (Exception e) {
	    		    		e.printStackTrace();
	    		    	}
	    		    	// If anything above threw, mPan and mIsBTTetheringOn remain null, the
	    		    	// invoke below throws, and the catch only prints the trace.
	    		    	try {
	    		    	if (mBluetoothAdapter != null ) 
	    		    	{
	    		    			// The unboxed result picks one of two empty branches, so this call
	    		    			// reads the tethering state without changing it.
	    		    			if ((Boolean) mIsBTTetheringOn.invoke(mPan, noparams) == true)
	    		    			{
	    		    				// Donno what to do if connection is already ON but not on the Desired interface
	    		    				 
	    		    			}
	    		    			else
	    		    			{
	    		    			}
	    		    	} 
	    		    	}
	    		    	catch (Exception e)
	    		    	{
	    		    		e.printStackTrace(); 		
	    		    	}
	            			
	            	}	            	
	            }

	            // Disconnects are ignored; each proxy is released at the end of its branch in
	            // onServiceConnected instead.
	            public void onServiceDisconnected(int profile) {
	                ;
	            }
	        };	    
	        
	        // A proxy is requested only for switched-on profiles, all sharing one listener; if
	        // none is on, no callback runs and the tethering step is never reached.
	        if (UseHEADSET)
	        	mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.HEADSET);
	        if (UseHEALTH)
	        	mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.HEALTH);
	        if (UseGATT)
	        	mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.GATT);
	        if (UseA2DP)
	        	mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
    	}
   	
	}
	
	// implements listening of the Bluetooth Tethering
	public class BTPanServiceListener implements BluetoothProfile.ServiceListener {
	    private final Context context;
	    
	    public BTPanServiceListener(Context wctx) {
	        this.context = wctx;
	    }
	  
	    /**
	     * Receives the PAN proxy, asks it through the public isTetheringOn method whether
	     * tethering is on, and if it is off calls setBluetoothTethering(true). Reflection errors
	     * are only printed, and the proxy is closed after the reflection steps whether they
	     * succeed or throw one of the caught exceptions.
	     */
	    public void onServiceConnected(int profile, BluetoothProfile proxy) {

	    	    try {
	    			// now check if it's really on or off
	    			Method mIsBTTetheringOn = proxy.getClass().getMethod("isTetheringOn");
	    			// The setter below runs only when this is false, so tethering that is already
	    			// on is left alone.
	    			boolean Now = (Boolean) mIsBTTetheringOn.invoke(proxy);
	    			if (Now == false)
	    			{
	    				// TODO : try to enable tethering if requirements ON.
	    				Method method = proxy.getClass().getMethod("setBluetoothTethering", boolean.class);
	    				method.invoke(proxy, true);	    			
	    			}
	    		} catch (IllegalAccessException e) {
	    			e.printStackTrace();
	    		} catch (IllegalArgumentException e) {
	    			e.printStackTrace();
	    		} catch (InvocationTargetException e) {
	    			e.printStackTrace();
	    		} catch (NoSuchMethodException e) {
	    			e.printStackTrace();
	    		}
	    	    // A new PAN object is made on each profile callback, so this one is closed once used.
	    	    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
	    	}
	  
	  /**
	   * Disconnects of the PAN profile are ignored.
	   */
	  public void onServiceDisconnected(int profile) {
	        ;
	    }
	};
	
	
}

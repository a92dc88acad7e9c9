/*
 * IntentService that keeps the CPU awake with a partial wake lock while its intents are queued,
 * and broadcasts its status under BROADCAST_ACTION in the "Value" extra: "Create", then "Start" on
 * each start, then a counter every 10 seconds. The lock is one static, reference-counted instance
 * shared by startMainService, onStartCommand and onHandleIntent. Callers acquire it before the
 * work runs, and onHandleIntent releases one count per handled intent. The counter runnable is
 * first posted 1 second after a start and reposts itself until onDestroy removes it.
 */
package fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class MainService extends IntentService {
	 public static final String BROADCAST_ACTION = "fr.ixrotor.rienquepourlesyeux.autoconnectbluetoothdevices.displayevent";
	 private static final String NAME = MainService.class.getName() + ".Lock";
	 private final Handler handler = new Handler();
	 long CountValue = 0;
	 private static volatile PowerManager.WakeLock lockStatic = null;
	 Intent intent ;
	 Intent MyIntent ;
	 String MyValue ;
	 public MainService() {
		this(NAME);
	}
	 public MainService(String name) {
		super(name);
		// If the process dies before onHandleIntent returns, the intent is delivered again.
		setIntentRedelivery(true);
	}

	/**
	 * Synchronized so that concurrent first calls create only one lock.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context ctxt)  {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
			// Reference counted: each acquire needs its own release before the CPU may sleep.
			lockStatic.setReferenceCounted(true);
		}
		return(lockStatic);
	}

	public static void startMainService(Context ctxt, Intent i) {
		// Acquired before the start request, so the device stays awake until onHandleIntent
		// releases it.
		getLock(ctxt.getApplicationContext()).acquire();
		ctxt.startService(i);
	}

	
	@Override
	public void onCreate() {
	  super.onCreate();
	  	// This one intent object is reused for every broadcast; only its "Value" extra changes.
	  	intent = new Intent(BROADCAST_ACTION);
	    intent.putExtra("Value", "Create");
	    MainService.this.sendBroadcast(intent);
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  MyIntent = intent;
	  // Removing before posting keeps a single chain of counter updates across repeated starts.
	  handler.removeCallbacks(sendUpdatesToUI);
	  handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
	  // this.intent is the broadcast intent; the parameter of the same name is the start request.
	  this.intent.putExtra("Value", "Start");
	  MainService.this.sendBroadcast(this.intent);

	  PowerManager.WakeLock lock = getLock(this.getApplicationContext());
	    
	  // A redelivered intent takes a new count, because the release for the earlier delivery may
	  // already have happened.
	  if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
	    	lock.acquire();
		      
	    }
	  
	  super.onStartCommand(intent, flags, startId);
	  
	  // Overrides the result of super, so the system redelivers the last intent after a kill.
	  return(START_REDELIVER_INTENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
	  return(null);
	}

	private Runnable sendUpdatesToUI = new Runnable() {
	    public void run() {
	      // Counts 1, 2, 3, … starting 1 second after the first start and then every 10 seconds.
	      CountValue = CountValue + 1;
	      intent.putExtra("Value", String.valueOf(CountValue));
	      MainService.this.sendBroadcast(intent);
	      handler.postDelayed(this, 10000); // 10 seconds
	    }
	  };
	  
	@Override 
	public void onDestroy() {
	  handler.removeCallbacks(sendUpdatesToUI);
	  super.onDestroy();
	  }
    
    @Override
    protected void onHandleIntent(Intent intent) {    	
    	
    	PowerManager.WakeLock lock = getLock(this.getApplicationContext());
        
        // Releases one count only if the lock is held, so extra handled intents do not release an
        // unheld lock.
        if (lock.isHeld()) {
          lock.release();
        }
    }


}

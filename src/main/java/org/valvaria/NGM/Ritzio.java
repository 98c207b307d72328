/*
 * Turns key masks from a USB keyboard board into key events for AladdinJNI. init requests USB
 * permission, registers two receivers, fills the static mask table and starts RitzioBoardService,
 * whose ACTION_KEYS_GET broadcasts reach onEvent. onEvent compares each new mask and the last
 * processed one against the table and sends down or up events. destroy must get the same context
 * so both receivers are unregistered.
 */
package org.valvaria.NGM;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import com.example.user.ritziokeyboard.RitzioBoard;
import com.example.user.ritziokeyboard.RitzioBoardService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Ritzio {
	
	private static String m_usb_permission = "";
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (m_usb_permission.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					}
					else {
						Log.d("ALD", "permission denied for device " + usbDevice);
					}
				}
			}
		}
	};
	/**
	 * Time of the last processed event and the minimum gap in milliseconds; these and
	 * mLastKeysMask are static, shared by all instances.
	 */
	private static long ltimestamp = 0;
	private static final long ttimestamp = 120;
	private static long mLastKeysMask = 0;
	
	/**
	 * Maps an Android key code to the whole masks that stand for it; built once, later calls find
	 * it non-null and skip.
	 */
	private static Map<Integer, ArrayList<Long>> mKeysMaps = null;
	
	private void FillRitzioKeyMap()
	{
		if( mKeysMaps == null ){
			mKeysMaps = new HashMap<Integer, ArrayList<Long>>();
			ArrayList<Long> Keys;
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00032000L);
			Keys.add(0x00030800L);
			mKeysMaps.put(KeyEvent.KEYCODE_ESCAPE, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00034000L);
			Keys.add(0x00031000L);
			mKeysMaps.put(KeyEvent.KEYCODE_F1, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030001L);
			mKeysMaps.put(KeyEvent.KEYCODE_F2, Keys);
	
			Keys = new ArrayList<Long>();
			Keys.add(0x00030002L);
			mKeysMaps.put(KeyEvent.KEYCODE_F3, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030004L);
			mKeysMaps.put(KeyEvent.KEYCODE_F4, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030008L);
			mKeysMaps.put(KeyEvent.KEYCODE_F5, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030010L);
			mKeysMaps.put(KeyEvent.KEYCODE_F6, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030200L);
			Keys.add(0x00030400L);
			mKeysMaps.put(KeyEvent.KEYCODE_F7, Keys);
			
			Keys = new ArrayList<Long>();
			Keys.add(0x00030100L);
			mKeysMaps.put(KeyEvent.KEYCODE_F8, Keys);
		}
	}
	
	private BroadcastReceiver onEvent=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events closer than ttimestamp to the last processed one are dropped without updating
			// mLastKeysMask: processed at 1000 ms, one at 1080 is ignored, one at 1120 handled.
			long keysMask=intent.getLongExtra(RitzioBoardService.KEYS_LONG, 0);
			
			long ctimestamp = System.currentTimeMillis();  
			if( ctimestamp>=ltimestamp+ttimestamp )
			{
				ltimestamp = ctimestamp;
				if( mKeysMaps != null )
				{
					for (Map.Entry<Integer, ArrayList<Long>> entry : mKeysMaps.entrySet())
					{
						// Masks match whole through List.contains, so only listed values count.
						// The condition holds when either mask matches: 0x00030001 after 0 sends
						// F2 down, a following 0 sends F2 up, and a repeated match sends down
						// again.
						boolean beg = entry.getValue().contains(mLastKeysMask);
						boolean end = entry.getValue().contains(keysMask);
						int ritzioKey = entry.getKey();
						if( beg != end || beg || end )
						{
							Log.i("ALD", "Process (" + beg + " ; " + end + " ; " + ritzioKey + ")");
							AladdinJNI.keyEvent(end ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, ritzioKey);
						}
						else
						{
							Log.i("ALD", "Nothing do with keysMask = " + keysMask + " ; lastKeysMask = " + mLastKeysMask);
						}
					}
				}
				mLastKeysMask = keysMask;
			}
		}
	};
	
	public void init(Activity activity, Context context)
	{
		UsbManager usbManager;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		RitzioBoard board = new RitzioBoard(usbManager);
		// Permission broadcasts use this package-scoped action, which mUsbReceiver filters on; a
		// grant triggers nothing, a denial is only logged.
		m_usb_permission = context.getPackageName() + ".USB_PERMISSION";
		PendingIntent permissionIntent;
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(m_usb_permission), 0);
		IntentFilter filter = new IntentFilter(m_usb_permission);
		context.registerReceiver(mUsbReceiver, filter);
		FillRitzioKeyMap();
		IntentFilter f = new IntentFilter(RitzioBoardService.ACTION_KEYS_GET);
		LocalBroadcastManager.getInstance(context).registerReceiver(onEvent, f);
		board.openBoard(permissionIntent);
		RitzioBoardService.setBoard(board);
		RitzioBoardService.startRitzioBoardService(activity);
	}

	public void destroy(Context context)
	{
		context.unregisterReceiver(mUsbReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(onEvent);
	}
}

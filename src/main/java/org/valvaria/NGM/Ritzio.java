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
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					}
					else {
						Log.d("ALD", "permission denied for device " + usbDevice);
					}
				}
			}
		}
	};
	private static long ltimestamp = 0;
	private static final long ttimestamp = 120;
	private static long mLastKeysMask = 0;
	
	private static Map<Integer, ArrayList<Long>> mKeysMaps = null;
	
	private void FillRitzioKeyMap()
	{
		if( mKeysMaps == null ){
			mKeysMaps = new HashMap<Integer, ArrayList<Long>>();
			ArrayList<Long> Keys;
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00032000));
			Keys.add(new Long(0x00030800));
			mKeysMaps.put(new Integer(111), Keys);	// ESC
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00034000));
			Keys.add(new Long(0x00031000));
			mKeysMaps.put(new Integer(131), Keys);	// F1
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030001));
			mKeysMaps.put(new Integer(132), Keys);	// F2
	
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030002));
			mKeysMaps.put(new Integer(133), Keys);	// F3
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030004));
			mKeysMaps.put(new Integer(134), Keys);	// F4
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030008));
			mKeysMaps.put(new Integer(135), Keys);	// F5
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030010));
			mKeysMaps.put(new Integer(136), Keys);	// F6
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030200));
			Keys.add(new Long(0x00030400));
			mKeysMaps.put(new Integer(137), Keys);	// F7
			
			Keys = new ArrayList<Long>();
			Keys.add(new Long(0x00030100));
			mKeysMaps.put(new Integer(138), Keys);	// F8
		}
	}
	
	private BroadcastReceiver onEvent=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String keyId=intent.getAction();
			Long keysMask=intent.getLongExtra(RitzioBoardService.KEYS_LONG, 0);
			
			long ctimestamp = System.currentTimeMillis();  
			if( ctimestamp>=ltimestamp+ttimestamp )
			{
				ltimestamp = ctimestamp;
				if( mKeysMaps != null )
				{
					for (Map.Entry<Integer, ArrayList<Long>> entry : mKeysMaps.entrySet())
					{
						boolean beg = entry.getValue().contains(mLastKeysMask);
						boolean end = entry.getValue().contains(keysMask);
						int ritzioKey = entry.getKey();
						if( beg != end || beg || end )
						{
							Log.i("ALD", "Process (" + beg + " ; " + end + " ; " + ritzioKey + ")");
							AladdinJNI.keyEvent((end)?(0):(1), ritzioKey);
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
		m_usb_permission = context.getPackageName() + ".USB_PERMISSION";
		PendingIntent mPermissionIntent;
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(m_usb_permission), 0);
		IntentFilter filter = new IntentFilter(m_usb_permission);
		context.registerReceiver(mUsbReceiver, filter);
		FillRitzioKeyMap();
		IntentFilter f = new IntentFilter(RitzioBoardService.ACTION_KEYS_GET);
		LocalBroadcastManager.getInstance(context).registerReceiver(onEvent, f);
		board.openBoard(mPermissionIntent);
		RitzioBoardService.setBoard(board);
		RitzioBoardService.startRitzioBoardService(activity);
	}

	public void destroy(Context context)
	{
		context.unregisterReceiver(mUsbReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(onEvent);
	}
}

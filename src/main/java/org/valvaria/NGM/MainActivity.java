/*
 * Hosts a native game reached through AladdinJNI. It loads the native libraries and builds a
 * SurfaceView whose callbacks create, resize and tear down the native window. Touch, key, wheel
 * and right-button input that the framework leaves unhandled is forwarded to the native side.
 * Worker threads started from surfaceCreated wait on the native side and post LOADING and RESTORE
 * messages to a main-thread Handler, which adds or removes a full-screen logo over the surface.
 * Lifecycle calls also reach the ad view and the downloader stub, and billing goes through a
 * PurchaseHelper that initPurchase must create before purchase, connect or onActivityResult use
 * it.
 */
package org.valvaria.NGM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/*-----------------------------------------------------------------------------*/

public class MainActivity	extends 		 Activity
							implements SensorEventListener,
										IDownloaderClient
{
	/**
	 * Intent extra keys read by getGameName and surfaceCreated; when the launching intent lacks
	 * them, the name comes from the package and the launch parameters fall back to null, 0 and 0.
	 */
	public static final String GAME_NAME_MESSAGE = "GAME_NAME_MESSAGE";
	public static final String SERVER_IP		 = "SERVER_IP";
	public static final String SERVER_PORT		 = "SERVER_PORT";
	public static final String SERIAL_ID		 = "SERIAL_ID";

	/**
	 * Runs once, when the class is initialized, so the native libraries are loaded before onCreate
	 * or any AladdinJNI call.
	 */
	static
	{
		System.loadLibrary ("gnustl_shared");
		System.loadLibrary ("nativeintent");
		System.loadLibrary ("openal");
		System.loadLibrary ("Aladdin");
	}

	/**
	 * Creates the billing helper for a fixed package id, then connects and authenticates;
	 * purchase, connect and onActivityResult all dereference m_purchase and so depend on this
	 * having run first.
	 */
	public void initPurchase ()
	{
		m_purchase = new PurchaseHelper (this, getApplicationContext(), "org.valvaria.swamplandsuper.android");
		m_purchase.connect ();
		m_purchase.auth ();
	}

	public void connect ()
	{
		m_purchase.connect ();
		m_purchase.auth ();
	}

	public void purchase (String product_id, String client_id)
	{
		m_purchase.purchase (product_id, client_id);
	}

	/**
	 * Callable from worker threads, since the layout change is posted to m_handler and done on the
	 * main thread.
	 */
	public void hideLogo ()
	{
		Message msg = new Message ();
		msg.obj = "RESTORE";
		m_handler.sendMessage (msg);
	}

	/**
	 * Acts only after surfaceDestroyed has set m_terminated, so the first start shows no logo but
	 * a return after losing the surface does; it also arms m_restore_app so the watcher thread
	 * removes the logo once the native side leaves pause.
	 */
	private void showLogo ()
	{
		if (m_terminated)
		{
			m_restore_app = true;
			m_terminated = false;
			Message msg = new Message ();
			msg.obj = "LOADING";
			m_handler.sendMessage (msg);
		}
	}

	public String getGameName ()
	{
		String game_name = getIntent().getStringExtra (GAME_NAME_MESSAGE);

		// Without the extra, the name is the package minus its prefix: "org.valvaria.x" gives "x".
		if (game_name == null)
		{
			game_name = getPackageName().replace ("org.valvaria.", "");
		}

		return game_name;
	}

	public String getGamePackage ()
	{
		// Puts back the prefix that getGameName strips, so "x" becomes "org.valvaria.x".
		return "org.valvaria." + getGameName();
	}

	public void trackEvent (String category, String action, String label)
	{
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		m_ritzio = new Ritzio();
		m_ritzio.init (this, getApplicationContext());

		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout is looked up by name at runtime, so no generated resource constant is needed;
		// runGame then replaces it with its own FrameLayout.
		int resID = getResources().getIdentifier ("main", "layout", getApplicationContext().getPackageName());
		setContentView (resID);
		m_audio = (AudioManager) getSystemService (AUDIO_SERVICE);

		runGame();
	}

	@Override
	protected void onStart()
	{
		// The stub is connected here and in onResume and disconnected in onStop, so it is linked
		// only while the activity is visible.
		if (m_downloader_client_stub != null)
		{
			m_downloader_client_stub.connect (this);
		}

		super.onStart();
	}

	@Override
	protected void onPause()
	{
		Log.d ("ALD", "onPause");

		if (m_adview != null)
		{
			m_adview.pause();
		}

		// Ads and the native side are paused before super.onPause; onResume undoes this in reverse
		// order, after super.onResume.
		AladdinJNI.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.d ("ALD", "onResume");

		if (m_downloader_client_stub != null)
		{
			m_downloader_client_stub.connect (this);
		}

		super.onResume();

		if (m_adview != null)
		{
			m_adview.resume();
		}

		showLogo();
		AladdinJNI.onResume();
	}

	@Override
	protected void onStop()
	{
		Log.d ("ALD", "onStop");

		if (m_downloader_client_stub != null)
		{
			m_downloader_client_stub.disconnect (this);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d ("ALD", "onDestroy");

		if (m_adview != null)
		{
			m_adview.destroy();
		}

		m_ritzio.destroy (getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// The billing buy flow answers here.
		m_purchase.handleActivityResult (requestCode, resultCode, data);
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// The framework sees the touch first, and the native side gets it only if the framework
		// leaves it unconsumed; a secondary-button press is not passed on as a touch, because the
		// right button reaches the native side as KEYCODE_BUTTON_2 through onGenericMotionEvent.
		boolean ret = super.onTouchEvent (event);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)
			{
				return ret;
			}
		}

		if (!ret)
		{
			leaveFeedback();
			ret = AladdinJNI.touchEvent (event.getAction(), event.getX(), event.getY());
		}

		return ret;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Volume keys adjust the music stream here and report the event as consumed, so neither
		// super nor the native side sees them.
		boolean ret = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				m_audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				m_audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				// With a zero scan code this case falls through into default, so the arrow goes to
				// super and then, if unconsumed, to the native side.
				if (event.getScanCode() != 0)
				{//ignore arrow keys passed by buttons
					Log.d ("ALD", "Button down blocked");
					break;
				}

			default:
				ret = super.onKeyDown (keyCode, event);
				if (!ret)
				{
					ret = AladdinJNI.keyEvent (event.getAction(), event.getKeyCode());
				}
		}

		return ret;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		boolean ret;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				// Arrow releases with a nonzero scan code are reported as consumed without
				// reaching super or the native side, matching onKeyDown.
				if (event.getScanCode() != 0)
				{//ignore arrow keys passed by buttons
					Log.d ("ALD", "Button up blocked");
					ret = true;
					break;
				}

			default:
				ret = super.onKeyUp (keyCode, event);
				if (!ret)
				{
					ret = AladdinJNI.keyEvent (event.getAction(), event.getKeyCode());
				}
		}

		return ret;
	}

    @Override
    public boolean onGenericMotionEvent (MotionEvent event)
    {
    	boolean ret = super.onGenericMotionEvent (event);

		// Only pointer-class sources take the wheel path, and a scroll event returns right away,
		// so it never reaches the right-button handling below.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_SCROLL:
					float vscroll = event.getAxisValue (MotionEvent.AXIS_VSCROLL);
					// A negative VSCROLL becomes -1, and any other value, zero included, becomes
					// 1.
					if (vscroll < 0)
					{
						if (!ret)
						{
							ret = AladdinJNI.wheelEvent (-1, event.getX(), event.getY());
						}
					}
					else
					{
						if (!ret)
						{
							ret = AladdinJNI.wheelEvent (1, event.getX(), event.getY());
						}
					}
					return ret;

				default:
					break;
			}
		}

        // Right-button tracking runs only while the native side reports mouseRightStart.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && AladdinJNI.mouseRightStart())
        {
        	// KEYCODE_BUTTON_2 goes down once per press. The flag stops repeats until the button state
        	// returns to 0.
        	if (!m_mouse_right_btn_clicked)
        	{
	        	if ((event.getButtonState() == MotionEvent.BUTTON_BACK) || (event.getButtonState() == MotionEvent.BUTTON_SECONDARY))
	        	{
	        		m_mouse_right_btn_clicked = true;
        			if (!ret)
	        		{
	        			ret = AladdinJNI.keyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2);
	        		}
	        	}
        	}

        	if (m_mouse_right_btn_clicked)
        	{
	        	if (event.getButtonState() == 0)
	        	{
	        		m_mouse_right_btn_clicked = false;
        			if (!ret)
	        		{
	        			ret = AladdinJNI.keyEvent (KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_2);
	        		}
	        		// Setting -1 makes the next onBackPressed only reset the timer to 0, so a back
	        		// action that arrives after a right click is not counted as a press.
	        		m_back_pressed = -1;//prevent DOUBLE PRESS
	        	}
	        }
        }
        return ret;
    }

	/**
	 * Two back presses within 2000 ms exit. With m_back_pressed at 0, a press finds 0 + 2000 below
	 * the current time, shows the toast and stores the time, say 10000. A press at 11500 then sees
	 * 12000 > 11500 and calls super. Presses are ignored while the right button is held.
	 */
	@Override
	public void onBackPressed()
	{
		if (!m_mouse_right_btn_clicked)
		{
			if (m_back_pressed < 0)
			{
				m_back_pressed = 0;
			}
			else
			{
				if (m_back_pressed + 2000 > System.currentTimeMillis())
				{
					super.onBackPressed();
				}
				else if (m_back_pressed >= 0)
				{
					Toast.makeText (getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
				}
				m_back_pressed = System.currentTimeMillis();
			}
		}
	}

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy)
	{
	}

    @Override
    public void onSensorChanged (SensorEvent event)
	{
	}

	private PurchaseHelper		m_purchase;
	private final boolean 		USE_AD_BANNER		 = false;
	private final boolean 		USE_ANALYTICS		 = false;
	private final boolean 		USE_AD_INTERSTITIAL  = false;
	private final boolean 		USE_FEEDBACK 	 	 = false;
	private final boolean 		USE_EXPANSION_FILES  = false;
	private SurfaceView 		m_surface_view		 = null;
	private Surface 			m_last_surface		 = null;
	private Handler 			m_handler			 = null;
	private FrameLayout 		m_layout 			 = null;
	private ImageView 			m_image_view		 = null;
	/**
	 * Set by surfaceDestroyed and cleared by showLogo, so each loss of the surface puts the logo
	 * up once.
	 */
	private boolean 			m_terminated 		 = false;
	private AssetManager		m_asset_mgr			 = null;
	private AudioManager 		m_audio				 = null;
	/**
	 * Time in ms of the last counted back press; 0 means none yet, and -1 means the next press is
	 * swallowed.
	 */
	private long 				m_back_pressed		 = 0;
	/**
	 * True from a right-button press until a later event reports button state 0, so one press
	 * sends one down and one up key event.
	 */
	private boolean 			m_mouse_right_btn_clicked = false;

	private AdView 				m_adview = null;
	private InterstitialAd 		m_interstitial = null;
	private int 				m_click_counter = 0;
	private IStub 				m_downloader_client_stub = null;
	private IDownloaderService 	m_remote_service = null;
	private ProgressDialog 		m_progress_dialog = null;
	private ProgressDialog 		m_unzip_progress_dialog = null;
	private Tracker				m_tracker = null;
	private long 				m_start_time = 0;
	private boolean 			m_game_runned = false;
	/**
	 * Set by showLogo and cleared by the watcher thread once the native side is no longer paused.
	 */
	private boolean 			m_restore_app = false;
	/**
	 * Tracks whether m_image_view is in m_layout, so repeated LOADING or RESTORE messages never
	 * add or remove it twice.
	 */
	private boolean 			m_logo_view	= false;
	private Ritzio  			m_ritzio = null;
	/**
	 * Counts the init threads still waiting on resourcesRestored; surfaceCreated starts new
	 * threads only while it is 0.
	 */
	private int 				m_thread_counter = 0;

	/*-------------------------------------------------------------------------*/

	private void leaveFeedback ()
	{
	}

	/*-------------------------------------------------------------------------*/
	
	private void runGame()
	{
		// The flag limits runGame to one run per activity instance, so the views, callback and
		// handler are built once.
		if (!m_game_runned)
		{
			m_game_runned = true;

			SurfaceView view = new SurfaceView (this);
			SurfaceHolder holder = view.getHolder();
			m_surface_view = view;
			holder.addCallback (new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated (SurfaceHolder holder)
				{
					// Callbacks with a missing or invalid surface do nothing, and m_last_surface
					// keeps its previous value.
					if (holder.getSurface() != null && holder.getSurface().isValid())
					{
						m_last_surface = holder.getSurface();

						// The asset manager is fetched on the first valid surface and reused on
						// later ones.
						if (m_asset_mgr == null)
						{
							m_asset_mgr = MainActivity.this.getResources().getAssets();
						}

						AladdinJNI.setDataPath (getApplicationContext().getFilesDir().getAbsolutePath());
						// The last argument is true only when no GAME_NAME_MESSAGE extra was
						// given, that is, when getGameName derived the name from the package.
						AladdinJNI.create (MainActivity.this, getApplicationContext(), 
														m_asset_mgr, 
														getGameName(), 
														getIntent().getStringExtra (GAME_NAME_MESSAGE) == null);

						String server_ip = getIntent().getStringExtra (SERVER_IP);
						int server_port = getIntent().getIntExtra (SERVER_PORT, 0);
						long serial_id = getIntent().getLongExtra (SERIAL_ID, 0);
						AladdinJNI.setLaunchParameters (server_ip, server_port, serial_id);

						// The counter stops a second pair of threads from starting while an
						// earlier init thread is still waiting.
						if ((m_last_surface != null) && (m_thread_counter < 1))
						{
							m_thread_counter++;

							new Thread (new Runnable()
							{
								public void run()
								{
									showLogo();

									while (!AladdinJNI.resourcesRestored())
									{
										//busy-wait until the native side has restored its resources
									}

									// The counter is lowered before initWindow, so a
									// surfaceCreated arriving after this point may start a fresh
									// pair of threads.
									m_thread_counter--;
									// The surface may have been destroyed meanwhile; the next
									// surfaceCreated then starts the window anew.
									Surface surface = m_last_surface;
									if (surface != null)
									{
										AladdinJNI.initWindow (surface);
									}
								}
							}).start();

							new Thread (new Runnable()
							{
								public void run()
								{
									// Spins while m_restore_app is set; when the native side is
									// not paused it clears the flag and posts RESTORE, and if the
									// flag is already false the thread ends at once.
									while (m_restore_app)
									{
										if (!AladdinJNI.isPause())
										{
											m_restore_app = false;
											hideLogo();
										}
									}
								}
							}).start();
						}
					}
				}

				@Override
				public void surfaceDestroyed (SurfaceHolder holder)
				{
					// m_terminated makes the next showLogo put the logo up, and clearing
					// m_last_surface keeps a waiting init thread from passing this surface to
					// initWindow.
					m_terminated = true;
					m_last_surface = null;
					AladdinJNI.termWindow();
				}

				@Override
				public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
				{
					Log.d ("ALD", "Surface changed: " + String.valueOf (width) + "x" + String.valueOf (height));
					// The size is only logged here, and the native side is asked to refresh its
					// window size itself.
					AladdinJNI.updateWindowSize();
				}
			});

			// Created on the main thread inside runGame, so handleMessage runs there and may
			// change m_layout even when the messages come from worker threads.
			m_handler = new Handler()
			{
				@Override
				public void handleMessage (Message msg)
				{
					String text = (String) msg.obj;
					if (text == "LOADING")
					{
						Log.d ("ALD", "sendMessage LOADING");
						if (!m_logo_view)
						{
							Log.d ("ALD", "ADD LOGO");
							m_layout.addView (m_image_view);
							m_logo_view = true;
						}
					}
					else if (text == "RESTORE")
					{
						Log.d ("ALD", "sendMessage RESTORE");
						if (m_logo_view)
						{
							Log.d ("ALD", "REMOVE LOGO");
							m_layout.removeView (m_image_view);
							m_logo_view = false;
						}
					}
				}
			};

			// The logo view is built here but added only on LOADING; at first the layout holds
			// just the surface.
			m_layout = new FrameLayout (this);

			m_image_view = new ImageView (this);
			m_image_view.setImageResource (getResources().getIdentifier ("logo", "drawable", getApplicationContext().getPackageName()));
			m_image_view.setScaleType (ImageView.ScaleType.FIT_XY);

			m_layout.addView (m_surface_view);

			// Replaces the layout set in onCreate, so the surface and logo fill the window.
			setContentView (m_layout);
		}
	}

	//IDownloaderClient
	@Override
	public void onServiceConnected (Messenger m)
	{
		// Builds a proxy to the service, then hands it the stub's messenger so that state and
		// progress come back to onDownloadStateChanged and onDownloadProgress.
		m_remote_service = DownloaderServiceMarshaller.CreateProxy (m);
		m_remote_service.onClientUpdated (m_downloader_client_stub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged (int newState)
	{
		switch (newState)
		{
			case 5://download completed
				m_progress_dialog.dismiss();
				break;

			//download failure states
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				AlertDialog.Builder alert = new AlertDialog.Builder (this);
				alert.setTitle ("ERROR");
				alert.setMessage ("Download failed");
				alert.setNeutralButton ("Close", null);
				alert.show();
				break;

			default:
				break;
		}
	}

	@Override
	public void onDownloadProgress (DownloadProgressInfo progress)
	{
		// Multiplying before dividing keeps integer precision: 250 of 1000 gives 25000 / 1000 =
		// 25, where 250 / 1000 * 100 would give 0. A total of 0 throws ArithmeticException.
		long percents = progress.mOverallProgress * 100 / progress.mOverallTotal;
		m_progress_dialog.setProgress ((int) percents);
	}

	/**
	 * Maps AdRequest error codes to short text for logging, with "unknown" for any other code.
	 */
	private String getAdError (int errorCode)
	{
		String error = "unknown";
		switch (errorCode)
		{
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				error = "internal error";
				break;

			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				error = "invalid request";
				break;

			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				error = "network error";
				break;

			case AdRequest.ERROR_CODE_NO_FILL:
				error = "no fill";
				break;
		}
		return error;
	}
}

/*
 * Polls the board's key state on the IntentService worker thread and broadcasts it locally about
 * every 50 ms; lamp requests interrupt this polling. setBoard must be given a RitzioBoard before
 * any intent is started, because board is used without a null check. The worker handles intents
 * one at a time, so setLamps first clears loop_service to end the running loop and let its queued
 * intent run. That intent writes the lamps and then starts polling again.
 */
package com.example.user.ritziokeyboard;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class RitzioBoardService extends IntentService {
    /**
     * Static and volatile because setLamps clears it on the caller's thread while the worker loop
     * reads it.
     */
    private static volatile boolean loop_service = false;
    private static RitzioBoard board ;
    public static final String ACTION_OPEN = "com.example.user.ritziokeyboard.action.OPEN";
    public static final String ACTION_SETLAMPS = "com.example.user.ritziokeyboard.action.SET_LAMPS";
    public static final String ACTION_KEYS_GET = "com.example.user.ritziokeyboard.action.KEYS_GET";
    public static final String LAMPS = "RitzioBoardService.LAMPS";
    public static final String KEYS = "RitzioBoardService.KEYS";
    public static final String KEYS_LONG = "RitzioBoardService.KEYS_LONG";
    public static final String ERROR = "RitzioBoardService.ERROR";
    public static final String TAG = "RitzioBoardService";

    public RitzioBoardService() {
        super("RitzioBoardService");
    }

    public static void setBoard(RitzioBoard new_board){
        board = new_board;
    }

    public static void setLamps(Context context, long lamps_state) {
        loop_service = false;
        Intent intent = new Intent(context, RitzioBoardService.class);
        intent.setAction(ACTION_SETLAMPS);
        intent.putExtra(LAMPS, lamps_state);
        context.startService(intent);
    }

    public static void startRitzioBoardService(Context context) {
        Intent intent = new Intent(context, RitzioBoardService.class);
        intent.setAction(ACTION_OPEN);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent start");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SETLAMPS.equals(action)) {
                long lamps = intent.getLongExtra(LAMPS, 0);
                handleActionSetLamps(lamps);
            }
        }
            // Every intent, including ACTION_OPEN and a null one, falls through to this loop. It
            // runs until setLamps clears the flag or the board is found not open.
            loop_service = true;
            while(loop_service) {
                Log.d(TAG, "board reading");
                String keys;
                long k = 0;
                Intent new_intent;
                // A board that is not open yields a single broadcast with only the message in KEYS
                // and no KEYS_LONG, and the loop then ends.
                if(!board.isOpen) {
                    new_intent = new Intent(ACTION_KEYS_GET);
                    new_intent.putExtra(KEYS, "Keyboard is not opened");
                    loop_service = false;
                }
                else {
                    k = board.getAllKeys();
                    if (k == -1) { //ERROR
                        // On failure KEYS carries the board's error text and KEYS_LONG carries -1.
                        keys = board.getError();
                    } else {
                        keys = "Keys: " + Integer.toHexString((int) k) + " = ";
                        // Bits are listed from bit 0 upward, so k = 0x5 gives "Keys: 5 = 1 0 1 0"
                        // followed by 28 more zeros.
                        for (int ki = 0; ki < 32; ki++) {
                            if (((k >> ki) & 1) == 1)
                                keys += "1 ";
                            else keys += "0 ";
                        }
                    }
                    new_intent = new Intent(ACTION_KEYS_GET);
                    new_intent.putExtra(KEYS, keys);
                    new_intent.putExtra(KEYS_LONG,k);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new_intent);
                try {
                        // This pause sets the polling and broadcast rate.
                        Thread.sleep(50, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        Log.d(TAG, "onHandleIntent end");
    }

    private void handleActionSetLamps(long lamps) {
        Log.d(TAG, "handleActionSetLamps " + lamps);
        if(board.isOpen) {
            board.setAllLamps(lamps);
        }
        Log.d(TAG, "handleActionSetLamps ended");
    }

}

/*
 * Repeats a given task on the main looper every 1.5 seconds: start runs it once on the calling
 * thread, which then reposts itself, and stop removes pending reposts.
 */
package com.dorraren.overlaypercent.utils;

import android.os.Handler;
import android.os.Looper;

public class ChargeBlinkerHandler {

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int UPDATE_INTERVAL = 1500; // every 1.5 seconds run the tick function.
	private Runnable mStatusChecker;

	public ChargeBlinkerHandler(final Runnable uiUpdater) {
		this.mStatusChecker = new Runnable() {
			@Override
			public void run() {
				uiUpdater.run();
				mHandler.postDelayed(this, UPDATE_INTERVAL);
			}
		};
	}

	public synchronized void start() {
		mStatusChecker.run();
	}

	public synchronized void stop() {
		mHandler.removeCallbacks(mStatusChecker);
	}
}

/*
 * Turns the detector window's place on screen into full-screen events: each layout pass reads
 * where the view sits and calls the listener only when that differs from the last state reported.
 */
package com.dorraren.overlaypercent.utils;

import android.content.Context;
import android.view.View;

/**
 * An empty strip that the service adds to the window manager, as tall as the screen. While the
 * status bar shows, the window lies below it; when another app goes full screen and the bar hides,
 * the window moves up to the top of the screen. Each change of that place is reported to the
 * listener.
 */
public class FullscreenDetectView extends View {
	private OnFullScreenListener listener;
	private boolean isFullscreen = false;

	public FullscreenDetectView(Context context) {
		super(context);
	}

	public void setOnFullScreenListener(OnFullScreenListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		boolean fullscreen = location[1] == 0;
		// Starting at false, the first layout below the status bar reports nothing; without a
		// listener the stored state stays unchanged.
		if (fullscreen != isFullscreen && listener != null) {
			isFullscreen = fullscreen;
			listener.screenChanged(fullscreen);
		}
	}
}

/*
 * Callback with one method that receives an int ticker length.
 */
package com.dorraren.overlaypercent.utils;

public interface OnNotificationListener {
	public void onNotification(int tickerLength);
}

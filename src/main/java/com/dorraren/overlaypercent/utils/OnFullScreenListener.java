/*
 * Callback with one method that receives a boolean screen status.
 */
package com.dorraren.overlaypercent.utils;

public interface OnFullScreenListener {
	public void screenChanged(boolean status);
}

/*
 * Callback receiving an age-range answer as a string.
 */
package com.meldelix.services.compliance;

public interface IAgeRangeListener {
	public void onResponseReceived(String result);
}

// Stand-in for the Nokia UI API's device control (the phone's vibra motor). No registry serves
// that API, so this plain stand-in keeps only the member the game calls, and does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}

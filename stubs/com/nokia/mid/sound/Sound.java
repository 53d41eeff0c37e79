// Stand-in for the Nokia UI API's sound class (the phone's speaker). No registry serves that API,
// so this plain stand-in keeps only the members the game calls, and plays nothing.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public void play(int loop) {
	}
}

package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, on the test classpath only; the game's Unity has the real
 * class. It holds the activity that the plugin looks up and prints and keeps each message that
 * the plugin sends, one line each, as "Ble_Plugin.ReportConnect(AA:BB:CC:DD:EE:FF)".
 */
public class UnityPlayer {

	public static Activity currentActivity;

	// What Unity received, in order
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Unity's version delivers the message to the named GameObject's method, but this only prints
	 * and records it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}

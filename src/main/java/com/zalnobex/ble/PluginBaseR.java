/*
 * Declares an empty public class in the com.zalnobex.ble package, with no members.
 */
package com.zalnobex.ble;

public class PluginBaseR {
}

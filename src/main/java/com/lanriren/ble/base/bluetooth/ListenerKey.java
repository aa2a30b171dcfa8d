/*
 * Integer codes for health data listeners; All and SportRecord share the value 7.
 */
package com.lanriren.ble.base.bluetooth;

public class ListenerKey {
    public static int All = 7;
    public static int BloodOxygen = 3;
    public static int BloodPressure = 2;
    public static int Heart = 1;
    public static int SportRecord = 7;
    public static int Temperature = 5;
}

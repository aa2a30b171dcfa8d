// Stand-in for the Qring SDK's battery response (vendor library, not available here): status and
// the battery level in percent.
package com.lanriren.ble.base.communication.rsp;

public class BatteryRsp extends BaseRspCmd {
    private final int batteryValue;

    public BatteryRsp(int status, int batteryValue) {
        super(status);
        this.batteryValue = batteryValue;
    }

    public int getBatteryValue() {
        return batteryValue;
    }
}

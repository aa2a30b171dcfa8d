// Stand-in for the Qring SDK's manual-measurement response with one value (vendor library, not
// available here): SpO2, temperature (tenths of a degree), HRV or stress, with the ring's error
// code (0 = a reading).
package com.lanriren.ble.base.communication.rsp;

public class ReadingRsp extends MeasureRsp {
    private final int value;

    public ReadingRsp(byte errCode, int value) {
        super(errCode);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

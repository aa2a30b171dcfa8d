// Stand-in for the Qring SDK's manual heart-rate response (vendor library, not available here):
// the heart rate as the value, plus the R-R interval.
package com.lanriren.ble.base.communication.rsp;

public class HeartRateRsp extends ReadingRsp {
    private final int rri;

    public HeartRateRsp(byte errCode, int value, int rri) {
        super(errCode, value);
        this.rri = rri;
    }

    public int getRri() {
        return rri;
    }
}

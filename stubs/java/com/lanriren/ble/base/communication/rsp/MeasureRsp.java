// Stand-in for the common part of the Qring SDK's measurement responses (vendor library, not
// available here): the ring's error code, 0 when it sends a reading.
package com.lanriren.ble.base.communication.rsp;

public class MeasureRsp {
    private final byte errCode;

    public MeasureRsp(byte errCode) {
        this.errCode = errCode;
    }

    public byte getErrCode() {
        return errCode;
    }
}

// Stand-in for the Qring SDK's manual blood-pressure response (vendor library, not available
// here): systolic and diastolic pressure with the ring's error code.
package com.lanriren.ble.base.communication.rsp;

public class BloodPressureRsp extends MeasureRsp {
    private final int sbp;
    private final int dbp;

    public BloodPressureRsp(byte errCode, int sbp, int dbp) {
        super(errCode);
        this.sbp = sbp;
        this.dbp = dbp;
    }

    public int getSbp() {
        return sbp;
    }

    public int getDbp() {
        return dbp;
    }
}

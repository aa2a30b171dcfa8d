// Stand-in for the Qring SDK's one-click measurement response (vendor library, not available
// here): every reading at once, the temperature field being tenths of a degree less 200.
package com.lanriren.ble.base.communication.rsp;

public class OneClickRsp extends MeasureRsp {
    private final int sbp;
    private final int dbp;
    private final int rri;
    private final int heart;
    private final int hrv;
    private final int stress;
    private final int temperature;

    public OneClickRsp(byte errCode, int sbp, int dbp, int rri, int heart, int hrv, int stress, int temperature) {
        super(errCode);
        this.sbp = sbp;
        this.dbp = dbp;
        this.rri = rri;
        this.heart = heart;
        this.hrv = hrv;
        this.stress = stress;
        this.temperature = temperature;
    }

    public int getSbp() {
        return sbp;
    }

    public int getDbp() {
        return dbp;
    }

    public int getRri() {
        return rri;
    }

    public int getHeart() {
        return heart;
    }

    public int getHrv() {
        return hrv;
    }

    public int getStress() {
        return stress;
    }

    public int getTemperature() {
        return temperature;
    }
}

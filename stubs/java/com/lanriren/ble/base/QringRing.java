// Stand-in for the Qring ring itself (the device on the wearer's finger, which the vendor SDK talks
// to over Bluetooth LE): one ring at a time is put in reach by a run or a test, which also sets what
// it measures, its battery, its firmware revision, or an error code it answers measurements with.
// The SDK stand-ins (BleOperateManager, CommandHandle, DfuHandle) ask it for their answers.
// Temperatures are tenths of a degree Celsius. A firmware image it receives starts with its version
// on the first line; after a restart that version is its firmware revision.
package com.lanriren.ble.base;

import com.lanriren.ble.base.communication.rsp.BloodPressureRsp;
import com.lanriren.ble.base.communication.rsp.HeartRateRsp;
import com.lanriren.ble.base.communication.rsp.OneClickRsp;
import com.lanriren.ble.base.communication.rsp.ReadingRsp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class QringRing {
    private static QringRing inReach;

    private final String mac;
    private int heartRate, rri, spo2, systolic, diastolic, temperature, hrv, stress;
    private int battery;
    private String firmwareRevision = "";
    private byte errorCode;
    private ByteArrayOutputStream image;

    private QringRing(String mac) {
        this.mac = mac;
    }

    public static QringRing putInReach(String mac) {
        inReach = new QringRing(mac);
        return inReach;
    }

    /** The ring with this address if it is in reach, else null. */
    public static QringRing inReach(String mac) {
        return inReach != null && inReach.mac.equalsIgnoreCase(mac) ? inReach : null;
    }

    public QringRing setReadings(int heartRate, int rri, int spo2, int systolic, int diastolic,
                                 int temperature, int hrv, int stress) {
        this.heartRate = heartRate;
        this.rri = rri;
        this.spo2 = spo2;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.temperature = temperature;
        this.hrv = hrv;
        this.stress = stress;
        return this;
    }

    public QringRing setBattery(int level) {
        battery = level;
        return this;
    }

    public QringRing setFirmwareRevision(String revision) {
        firmwareRevision = revision;
        return this;
    }

    public QringRing setErrorCode(int code) {
        errorCode = (byte) code;
        return this;
    }

    // 측정 응답: 오류 코드가 있으면 값 없이 오류 코드만 보낸다
    public HeartRateRsp heartRate() {
        return errorCode != 0 ? new HeartRateRsp(errorCode, 0, 0) : new HeartRateRsp((byte) 0, heartRate, rri);
    }

    public ReadingRsp spo2() {
        return new ReadingRsp(errorCode, errorCode != 0 ? 0 : spo2);
    }

    public BloodPressureRsp bloodPressure() {
        return errorCode != 0 ? new BloodPressureRsp(errorCode, 0, 0) : new BloodPressureRsp((byte) 0, systolic, diastolic);
    }

    public ReadingRsp temperature() {
        return new ReadingRsp(errorCode, errorCode != 0 ? 0 : temperature);
    }

    public ReadingRsp hrv() {
        return new ReadingRsp(errorCode, errorCode != 0 ? 0 : hrv);
    }

    public ReadingRsp stress() {
        return new ReadingRsp(errorCode, errorCode != 0 ? 0 : stress);
    }

    /** One-click sends everything at once; its temperature field carries the value less 200. */
    public OneClickRsp oneClick() {
        if (errorCode != 0) {
            return new OneClickRsp(errorCode, 0, 0, 0, 0, 0, 0, 0);
        }
        return new OneClickRsp((byte) 0, systolic, diastolic, rri, heartRate, hrv, stress, temperature - 200);
    }

    public int battery() {
        return battery;
    }

    public String firmwareRevision() {
        return firmwareRevision;
    }

    // 펌웨어 업데이트 (DFU): 이미지 수신, 확인, 재시작
    public void startImage() {
        image = new ByteArrayOutputStream();
    }

    public void receiveImage(byte[] packet, int length) {
        image.write(packet, 0, length);
    }

    public int imageSize() {
        return image == null ? 0 : image.size();
    }

    /** Restarts; a received image is installed and its first line becomes the revision. */
    public void restart() {
        if (image != null) {
            String text = new String(image.toByteArray(), StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            firmwareRevision = (end < 0 ? text : text.substring(0, end)).trim();
            image = null;
        }
    }
}

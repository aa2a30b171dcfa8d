// Stand-in for the Qring SDK's command channel (vendor library, not available here): requests go to
// the connected ring stand-in (QringRing) and its answers come back later on the main looper, as a
// response or, for a characteristic read, as the SDK's characteristic_read broadcast. With no ring
// on the link a request gets no answer.
package com.lanriren.ble.base.communication;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanriren.ble.base.QringRing;
import com.lanriren.ble.base.bluetooth.BleAction;
import com.lanriren.ble.base.bluetooth.BleOperateManager;
import com.lanriren.ble.base.bluetooth.DeviceManager;
import com.lanriren.ble.base.communication.req.RestoreKeyReq;
import com.lanriren.ble.base.communication.req.SimpleKeyReq;
import com.lanriren.ble.base.communication.rsp.BaseRspCmd;
import com.lanriren.ble.base.communication.rsp.BatteryRsp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CommandHandle {
    private static final byte KEY_BATTERY = 3;
    private static CommandHandle instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CommandHandle getInstance() {
        if (instance == null) {
            instance = new CommandHandle();
        }
        return instance;
    }

    public void executeReqCmd(SimpleKeyReq req, ICommandResponse<BatteryRsp> response) {
        QringRing ring = BleOperateManager.getInstance().getConnectedRing();
        if (ring == null || req.getKey() != KEY_BATTERY) return;
        handler.post(() -> response.onDataResponse(new BatteryRsp(0, ring.battery())));
    }

    public void executeReqCmd(RestoreKeyReq req, ICommandResponse<BaseRspCmd> response) {
        if (BleOperateManager.getInstance().getConnectedRing() == null) return;
        handler.post(() -> response.onDataResponse(new BaseRspCmd(0)));
    }

    /** The read of the ring's firmware revision characteristic. */
    public UUID getReadFmRequest() {
        return Constants.CHAR_FIRMWARE_REVISION;
    }

    public void execReadCmd(UUID characteristic) {
        QringRing ring = BleOperateManager.getInstance().getConnectedRing();
        if (ring == null || !characteristic.equals(Constants.CHAR_FIRMWARE_REVISION)) return;
        String mac = DeviceManager.getInstance().getDeviceAddress();
        byte[] value = ring.firmwareRevision().getBytes(StandardCharsets.UTF_8);
        handler.post(() -> {
            Intent intent = new Intent(BleAction.CHARACTERISTIC_READ);
            intent.putExtra("CHARACTER_UUID", characteristic.toString());
            intent.putExtra("VALUE", value);
            BleOperateManager.getInstance().broadcast(intent, mac);
        });
    }
}

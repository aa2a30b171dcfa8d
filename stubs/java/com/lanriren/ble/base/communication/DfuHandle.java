// Stand-in for the Qring SDK's firmware update (DFU) handler (vendor library, not available here).
// Steps, each reported later on the main looper through IOpResult.onActionResult(step, state), state
// 0 meaning done: start (1) checks the ring is on the link, init (2) tells the ring an image is
// coming, sendPacket (3) reads the file in packets, hands each to the ring and reports the percent
// sent, check (4) compares what the ring received with the file. endAndRelease has the ring restart
// on the image: the link drops and, once the ring is up again, connects again.
package com.lanriren.ble.base.communication;

import android.os.Handler;
import android.os.Looper;

import com.lanriren.ble.base.QringRing;
import com.lanriren.ble.base.bluetooth.BleOperateManager;
import com.lanriren.ble.base.bluetooth.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuHandle {
    private static final int PACKET_SIZE = 512;
    private static final long RESTART_MS = 3000;
    private static DfuHandle instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private IOpResult callback;

    public interface IOpResult {
        void onActionResult(int step, int state);

        void onProgress(int percent);
    }

    public static DfuHandle getInstance() {
        if (instance == null) {
            instance = new DfuHandle();
        }
        return instance;
    }

    public void initCallback() {
        file = null;
        callback = null;
    }

    public boolean checkFile(String path) {
        File candidate = new File(path);
        if (!candidate.canRead() || candidate.length() == 0) return false;
        file = candidate;
        return true;
    }

    public void start(IOpResult result) {
        callback = result;
        boolean linked = ring() != null;
        handler.post(() -> callback.onActionResult(1, linked ? 0 : 1));
    }

    public void init() {
        QringRing ring = ring();
        if (ring != null) {
            ring.startImage();
        }
        handler.post(() -> callback.onActionResult(2, ring != null ? 0 : 1));
    }

    public void sendPacket() {
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            handler.post(() -> callback.onActionResult(3, 1));
            return;
        }
        long total = file.length();
        handler.post(new Runnable() {
            private final byte[] packet = new byte[PACKET_SIZE];
            private long sent;

            @Override
            public void run() {
                try {
                    QringRing ring = ring();
                    int n = ring == null ? -1 : in.read(packet);
                    if (n > 0) {
                        ring.receiveImage(packet, n);
                        sent += n;
                        callback.onProgress((int) (sent * 100 / total));
                        handler.post(this);
                        return;
                    }
                    in.close();
                    callback.onActionResult(3, ring != null ? 0 : 1);
                } catch (IOException e) {
                    callback.onActionResult(3, 1);
                }
            }
        });
    }

    public void check() {
        QringRing ring = ring();
        boolean complete = ring != null && ring.imageSize() == file.length();
        handler.post(() -> callback.onActionResult(4, complete ? 0 : 1));
    }

    public void endAndRelease() {
        QringRing ring = ring();
        String mac = DeviceManager.getInstance().getDeviceAddress();
        file = null;
        callback = null;
        if (ring == null) return;
        // 링 재시작: 연결이 끊기고, 새 펌웨어로 켜진 뒤 다시 연결된다
        ring.restart();
        BleOperateManager.getInstance().disconnect();
        handler.postDelayed(() -> BleOperateManager.getInstance().connectDirectly(mac), RESTART_MS);
    }

    private QringRing ring() {
        return BleOperateManager.getInstance().getConnectedRing();
    }
}

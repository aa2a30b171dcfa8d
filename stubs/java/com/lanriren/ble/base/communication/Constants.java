// Stand-in for the Qring SDK's constants (vendor library, not available here): the ring's firmware
// revision is the standard Device Information characteristic 0x2A26.
package com.lanriren.ble.base.communication;

import java.util.UUID;

public class Constants {
    public static final UUID CHAR_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}

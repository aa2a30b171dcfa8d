// Stand-in for the Qring SDK's base command response (vendor library, not available here): the
// status the ring answered a command with, 0 meaning done.
package com.lanriren.ble.base.communication.rsp;

public class BaseRspCmd {
    private final int status;

    public BaseRspCmd(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

// Stand-in for the Qring SDK's factory-reset request (vendor library, not available here). The
// ring stand-in keeps nothing its argument byte would choose between, so the byte is not kept.
package com.lanriren.ble.base.communication.req;

public class RestoreKeyReq {
    public RestoreKeyReq(byte arg) {
    }
}

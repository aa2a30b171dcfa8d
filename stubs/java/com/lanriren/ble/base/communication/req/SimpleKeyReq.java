// Stand-in for the Qring SDK's one-byte key request (vendor library, not available here): key 3
// asks the ring for its battery level.
package com.lanriren.ble.base.communication.req;

public class SimpleKeyReq {
    private final byte key;

    public SimpleKeyReq(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}

// Stand-in for the Qring SDK's command response callback (vendor library, not available here).
package com.lanriren.ble.base.communication;

public interface ICommandResponse<T> {
    void onDataResponse(T t);
}

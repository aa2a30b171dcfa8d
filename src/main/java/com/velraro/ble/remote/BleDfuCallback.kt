/*
 * Reports a firmware update's start, progress, completion, errors and the switch into boot.
 */
package com.velraro.ble.remote

interface BleDfuCallback {

    fun onDfuStart()

    fun onDfuProgress(progress: Int)

    fun onDfuComplete()

    fun onDfuError(msg: String, error: Error)

    /** 切换到Boot状态*/
    fun onSwitchBoot()

}

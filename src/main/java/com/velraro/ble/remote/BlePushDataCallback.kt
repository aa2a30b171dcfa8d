/*
 * Reports a file push's start, Int progress, completion, or an error message.
 */
package com.velraro.ble.remote

interface BlePushDataCallback {

    fun onPushDataStart()

    fun onPushDataProgress(progress: Int)

    fun onPushDataComplete()

    fun onPushDataError(msg: String)

}

/*
 * Single-method callback that hands a result of type T back from BleApi calls.
 */
package com.velraro.ble.remote

interface BleCallBack<T> {
    fun result(data: T): Unit
}

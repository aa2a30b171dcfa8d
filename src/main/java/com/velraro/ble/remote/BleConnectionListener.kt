/*
 * Receives connection lifecycle events: success, failure, service discovery and disconnection.
 */
package com.velraro.ble.remote

interface BleConnectionListener {
    fun onConnectionSuccess()
    fun onConnectionFail()
    fun discoveredServices()
    fun disConnection()
}

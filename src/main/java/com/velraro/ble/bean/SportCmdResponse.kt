/*
 * Holds one sport update: an action code, a sport type and a timestamp, plus heart, step and body
 * temperature readings as Int values.
 */
package com.velraro.ble.bean

data class SportCmdResponse(
    val action:Int,
    val sportType:Int,
    val timestamp:Long,
    val heart:Int,
    val step:Int,
    val bodyTemperature:Int,
){
    override fun toString(): String {
        return "SportCmdResponse(action=$action, sportType=$sportType, timestamp=$timestamp, heart=$heart, step=$step, bodyTemperature=$bodyTemperature)"
    }
}

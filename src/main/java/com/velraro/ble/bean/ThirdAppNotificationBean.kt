/*
 * Holds one notification from another app, with an app index, sender, time and content. Content is
 * the only var, so it can be replaced after construction.
 */
package com.velraro.ble.bean

data class ThirdAppNotificationBean(
    val appIndex:Int,
    val sendUser:String,
    val time:Long,
    var content:String,
){
    override fun toString(): String {
        return "ThirdAppNotificationBean(appIndex=$appIndex, sendUser=$sendUser, time=$time, content=$content)"
    }
}

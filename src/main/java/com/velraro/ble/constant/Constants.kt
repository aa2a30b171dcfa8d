/*
 * SDK and protocol version strings, two time-position codes (0 and 1), and five time-data codes
 * numbered 0 to 4.
 */
package com.velraro.ble.constant

object Constants {
    val SDK_VERSION: String = "2.2.0"
    val PROTOCOL_VERSION: String = "2.0.27"


    val CUST_DIAL_TIME_POSITION_UP: Int = 0

    val CUST_DIAL_TIME_POSITION_DOWN: Int = 1

    val CUST_DIAL_TIME_DATA_NO: Int = 0 //无数据

    val CUST_DIAL_TIME_DATA_HEART: Int = 1 //心率

    val CUST_DIAL_TIME_DATA_SLEEP: Int = 2 //睡眠

    val CUST_DIAL_TIME_DATA_STEP: Int = 3 //步数

    val CUST_DIAL_TIME_DATA_DATE: Int = 4 //日期
}

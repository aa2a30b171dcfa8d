/*
 * Names the integer codes 0 through 17, each constant equal to its own suffix number.
 */
package com.velraro.ble.bean

object WeatherCategory {
    /**
     * Plain val, not const val, so these cannot be annotation arguments.
     */
    val CATEGORY_0 = 0
    val CATEGORY_1 = 1
    val CATEGORY_2 = 2
    val CATEGORY_3 = 3
    val CATEGORY_4 = 4
    val CATEGORY_5 = 5
    val CATEGORY_6 = 6
    val CATEGORY_7 = 7
    val CATEGORY_8 = 8
    val CATEGORY_9 = 9
    val CATEGORY_10 = 10
    val CATEGORY_11 = 11
    val CATEGORY_12 = 12
    val CATEGORY_13 = 13
    val CATEGORY_14 = 14
    val CATEGORY_15 = 15
    val CATEGORY_16 = 16
    val CATEGORY_17 = 17
}

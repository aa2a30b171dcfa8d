/*
 * Holds Int codes 0 to 4 for system actions: boot, close, format, and deleting person or pair
 * info.
 */
package com.velraro.ble.bean

object SystemCmd {
    val SYSTEM_BOOT:Int=0
    val SYSTEM_CLOSE:Int=1
    val SYSTEM_FORMAT:Int=2
    val DELETE_PERSON_INFO:Int=3
    val DELETE_PAIR_INFO:Int=4
}

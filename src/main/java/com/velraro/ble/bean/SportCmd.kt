/*
 * Holds Int codes 0 to 3 for four activity kinds: run, walk, climb and ride.
 */
package com.velraro.ble.bean

object SportCmd {
    val RUN:Int=0
    val WALK:Int=1
    val CLIIMB:Int=2
    val RIDE:Int=3
}

/*
 * Holds Int codes for thirteen named sports, numbered 0 through 12 in declaration order.
 */
package com.velraro.ble.bean

object SportType {
    val BADMINTON:Int=0
    val BASKETBALL:Int=1
    val CLIMB:Int=2
    val BICYCLE:Int=3
    val FOOTBALL:Int=4
    val PINGPONG:Int=5
    val RUN:Int=6
    val JUMPROPE:Int=7
    val SWIM:Int=8
    val TENNISBALL:Int=9
    val WALK:Int=10
    val WEIGHTLIFT:Int=11
    val YOGA:Int=12
    /**
     * NONE is 0xff (255), which lies outside the 0 to 12 range of the named sports.
     */
    val NONE:Int=0xff
}

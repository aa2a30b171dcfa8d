/*
 * Holds a contact's name and phone number as two non-null strings.
 */
package com.velraro.ble.bean

data class ContactBean(
    val name: String,
    val phone: String
)

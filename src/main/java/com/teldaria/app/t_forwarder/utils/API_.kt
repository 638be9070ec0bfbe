/*
 * Both values are constants, returned unchanged on every call.
 */
package com.teldaria.app.t_forwarder.utils

/**
 * The Telegram application id and hash that TDLib is started with.
 */
object API_ {
    fun ID(): Int = 1

    fun HASH(): String = "0123456789abcdef0123456789abcdef"
}

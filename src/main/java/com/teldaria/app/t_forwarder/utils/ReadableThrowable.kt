package com.teldaria.app.t_forwarder.utils

/**
 * A backend error whose message can be shown to the user as it is. Code 312: sign in again.
 */
class ReadableThrowable(message: String?, val systemCode: Int) : Throwable(message)

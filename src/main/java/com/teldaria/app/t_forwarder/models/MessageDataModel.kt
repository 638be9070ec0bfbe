/*
 * Immutable holder pairing source and target chat ids with one message's text.
 */
package com.teldaria.app.t_forwarder.models

class MessageDataModel(val chatIdFrom: Long, val chatIdTo: Long, val messageText: String) {
}

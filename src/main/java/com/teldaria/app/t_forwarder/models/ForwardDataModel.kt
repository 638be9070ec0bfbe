package com.teldaria.app.t_forwarder.models

import org.drinkless.td.libcore.telegram.TdApi

/**
 * One queued forward: the update from a source chat and one destination chat.
 */
class ForwardDataModel(val message: TdApi.UpdateChatLastMessage, val chatIdTo: Long)

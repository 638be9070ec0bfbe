/*
 * Prepares event bundles for login, start and stop actions, storing each number as a string value
 * under a fixed key.
 */
package com.teldaria.app.t_forwarder.statistic

import android.os.Bundle

class StatisticSender{
    companion object {
        fun login() {
            val bundle = Bundle()
        }

        fun startButtonPressed(chatCount: Int) {
            val bundle = Bundle()
            bundle.putString("selected_chats_count", chatCount.toString())
        }

        /**
         * Both counts default to zero when the caller omits them.
         */
        fun stopButtonPressed(workedTime: Int = 0, sentMessagesCount: Int = 0) {
            val bundle = Bundle()
            bundle.putString("working_time", workedTime.toString())
            bundle.putString("sent_messages_count", sentMessagesCount.toString())
        }
    }
}

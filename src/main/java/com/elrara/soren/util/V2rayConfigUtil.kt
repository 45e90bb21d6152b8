/*
 * Builds the JSON the core runs for one stored server. A custom server returns its stored JSON,
 * and a link server gets a minimal generated config. Status false means there is no stored config
 * or no outbound, with empty content, and MainViewModel's ping test records that as -1.
 */
package com.elrara.soren.util

import android.content.Context
import com.google.gson.Gson

object V2rayConfigUtil {
    data class Result(val status: Boolean, val content: String)

    /**
     * A custom server's JSON as it is; otherwise a socks inbound and the server's outbound.
     */
    fun getV2rayConfig(context: Context, guid: String): Result {
        val config = MmkvManager.decodeServerConfig(guid) ?: return Result(false, "")
        config.fullConfig?.let { return Result(true, it) }
        val outbound = config.outboundBean ?: return Result(false, "")
        val v2rayConfig = mapOf(
            "log" to mapOf("loglevel" to "warning"),
            "inbounds" to listOf(
                mapOf("tag" to "socks", "listen" to "127.0.0.1", "port" to 10808, "protocol" to "socks",
                    "settings" to mapOf("udp" to true))
            ),
            "outbounds" to listOf(outbound, mapOf("tag" to "direct", "protocol" to "freedom"))
        )
        /**
         * Gson writes OutboundBean's fields by name, so those names become the JSON keys. Null
         * fields are omitted.
         */
        return Result(true, Gson().toJson(v2rayConfig))
    }
}

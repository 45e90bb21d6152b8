/*
 * Turns subscription text into stored servers. Each line is tried as a vmess or vless share link,
 * parsed into a ServerConfig and written through MmkvManager. If no line parses, the whole text is
 * base64-decoded and tried again, so both plain lists and encoded subscriptions work. Bad lines
 * are logged and skipped rather than ending the import.
 */
package com.elrara.soren.util

import android.util.Base64
import android.util.Log
import com.elrara.soren.dto.ServerConfig
import com.elrara.soren.dto.ServerConfig.OutSettingsBean
import com.elrara.soren.dto.ServerConfig.OutboundBean
import com.elrara.soren.dto.ServerConfig.UsersBean
import com.elrara.soren.dto.ServerConfig.VnextBean
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {
    /**
     * Stores the vmess:// and vless:// links of the text, one a line or as a base64 block of them,
     * and returns how many were stored.
     */
    fun importBatchConfig(server: String?, subscriptionId: String, append: Boolean): Int {
        // Null or blank input stores nothing, and even with append false it keeps the existing
        // servers.
        if (server.isNullOrBlank()) return 0
        if (!append) MmkvManager.removeAllServer()
        val count = parseBatchConfig(server, subscriptionId)
        // A failed decode yields empty text, whose single blank line parses to nothing, so the
        // result is 0.
        return if (count > 0) count else parseBatchConfig(decodeBase64(server), subscriptionId)
    }

    /**
     * A line counts only when it parsed and was stored. encodeServerConfig returns a key, so every
     * parsed config counts.
     */
    private fun parseBatchConfig(text: String, subscriptionId: String): Int =
        text.lines().count { line ->
            val config = try {
                parseConfig(line.trim(), subscriptionId)
            } catch (e: Exception) {
                Log.w("AngConfigManager", "Invalid share link: $line", e)
                null
            }
            config?.let { MmkvManager.encodeServerConfig("", it) } != null
        }

    private fun parseConfig(link: String, subscriptionId: String): ServerConfig? = when {
        link.startsWith("vmess://") -> parseVmess(link.removePrefix("vmess://"), subscriptionId)
        link.startsWith("vless://") -> parseVless(link, subscriptionId)
        else -> null
    }

    /**
     * The body is base64 of a JSON object. A missing or null field reads as empty.
     */
    private fun parseVmess(body: String, subscriptionId: String): ServerConfig {
        val json = JsonParser.parseString(decodeBase64(body)).asJsonObject
        fun field(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        // aid falls back to 0 and scy to "auto". port has no fallback, so a missing or non-numeric
        // port throws and the line is skipped.
        val user = UsersBean(field("id"), field("aid").toIntOrNull() ?: 0, field("scy").ifEmpty { "auto" })
        return ServerConfig(
            "vmess", subscriptionId, field("ps"),
            OutboundBean("vmess", OutSettingsBean(listOf(VnextBean(field("add"), field("port").toInt(), listOf(user)))),
                streamSettings(field("net"), field("tls"), field("sni")))
        )
    }

    private fun parseVless(link: String, subscriptionId: String): ServerConfig {
        // The text after # is the name, URL-decoded: "My%20Server" becomes "My Server", and a plus
        // sign also becomes a space.
        val remarks = URLDecoder.decode(link.substringAfter('#', ""), "UTF-8")
        // The fragment is cut off before parsing, so a name with spaces cannot make URI fail.
        val uri = URI(link.substringBefore('#'))
        // Pairs without = are dropped, and with associate a later duplicate key overwrites an
        // earlier one. Decoding happens after the split, so "%26" inside a value does not split
        // it.
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // uri.port is -1 when absent. A link without host, port or user id throws here, and the
        // line is skipped.
        require(uri.host != null && uri.port > 0 && !uri.userInfo.isNullOrEmpty()) { "No address or id" }
        val user = UsersBean(uri.userInfo, encryption = query["encryption"] ?: "none", flow = query["flow"])
        return ServerConfig(
            "vless", subscriptionId, remarks,
            OutboundBean("vless", OutSettingsBean(listOf(VnextBean(uri.host.trim('[', ']'), uri.port, listOf(user)))),
                streamSettings(query["type"].orEmpty(), query["security"].orEmpty(), query["sni"].orEmpty()))
        )
    }

    /**
     * Empty network and security fall back to tcp and none. serverName stays empty when not given.
     */
    private fun streamSettings(network: String, security: String, serverName: String) = mapOf(
        "network" to network.ifEmpty { "tcp" },
        "security" to security.ifEmpty { "none" },
        "serverName" to serverName
    )

    /**
     * Only malformed base64 is caught, and it returns empty text. Other input still decodes after
     * trimming.
     */
    private fun decodeBase64(text: String): String = try {
        String(Base64.decode(text.trim(), Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        ""
    }
}

/*
 * Gson-friendly model of one stored server, shaped like a V2Ray outbound so it can be serialized
 * straight into the core's config.
 */
package com.elrara.soren.dto

/**
 * A stored server: a share link's outbound, or a custom server's own V2Ray JSON in fullConfig.
 */
data class ServerConfig(
    val configType: String = "",
    val subscriptionId: String = "",
    val remarks: String = "",
    val outboundBean: OutboundBean? = null,
    val fullConfig: String? = null
) {
    data class OutboundBean(
        val protocol: String = "",
        val settings: OutSettingsBean? = null,
        val streamSettings: Map<String, String>? = null,
        val tag: String = "proxy"
    )

    data class OutSettingsBean(val vnext: List<VnextBean>? = null)

    data class VnextBean(val address: String = "", val port: Int = 0, val users: List<UsersBean> = emptyList())

    data class UsersBean(
        val id: String = "",
        val alterId: Int? = null,
        val security: String? = null,
        val encryption: String? = null,
        val flow: String? = null
    )

    /**
     * Takes the first vnext entry. Custom servers have none, so they return empty text.
     */
    fun getV2rayPointDomainAndPort(): String {
        val vnext = outboundBean?.settings?.vnext?.firstOrNull() ?: return ""
        return if (vnext.address.contains(":")) "[${vnext.address}]:${vnext.port}" else "${vnext.address}:${vnext.port}"
    }
}

/*
 * Plain holder for four config strings as an API reply carries them. Nothing here reads or checks
 * them.
 */
package com.elrara.soren.model

data class ConfigResponse(
    val config: String,
    val customConfig: String,
    val adsNormalConfig: String,
    val adsCustomConfig: String
)

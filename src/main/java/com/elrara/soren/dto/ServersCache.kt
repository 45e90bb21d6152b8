/*
 * Pairs a stored server's MMKV key with its decoded config, for MainViewModel's in-memory list.
 */
package com.elrara.soren.dto

data class ServersCache(val guid: String, val config: ServerConfig)

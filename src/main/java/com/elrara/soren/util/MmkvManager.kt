/*
 * Keeps servers in three multi-process MMKV files, keyed by generated guids. A JSON array of guids
 * holds their order. A save adds a guid to the order list only once, reads skip guids whose config
 * is gone, and removeAllServer clears all three files together. MMKV must be initialized before
 * any call.
 */
package com.elrara.soren.util

import android.content.Context
import com.elrara.soren.dto.ServerAffiliationInfo
import com.elrara.soren.dto.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The server list lives in MAIN, each server's JSON in SERVER_CONFIG, its test result in SERVER_AFF.
 */
object MmkvManager {
    const val ID_MAIN = "MAIN"
    private const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    /**
     * Getters, so each store is looked up at use time, after MMKV.initialize.
     */
    private val serverStorage get() = MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE)

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    fun mainStorageInit(): MMKV = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)

    /**
     * A missing list reads as an empty one.
     */
    fun decodeServerList(): MutableList<String> =
        Gson().fromJson(mainStorageInit().decodeString(KEY_ANG_CONFIGS) ?: "[]", Array<String>::class.java).toMutableList()

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { Gson().fromJson(it, ServerConfig::class.java) }

    /**
     * A blank guid stores a new server at the end of the list; the guid is returned. Synchronized:
     * the splash imports its two config sources on different threads.
     */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // New keys are random UUIDs with the dashes removed, which gives 32 hex characters.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        // The config is written before the list, so a listed guid already has a config.
        serverStorage.encode(key, Gson().toJson(config))
        val serverList = decodeServerList()
        // An existing guid keeps its position, and only a new one is appended.
        if (!serverList.contains(key)) {
            serverList.add(key)
            mainStorageInit().encode(KEY_ANG_CONFIGS, Gson().toJson(serverList))
        }
        return key
    }

    fun removeAllServer() {
        mainStorageInit().removeValueForKey(KEY_ANG_CONFIGS)
        // Test results go too, since their guids no longer exist.
        serverStorage.clearAll()
        serverAffStorage.clearAll()
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        serverAffStorage.decodeString(guid)?.let { Gson().fromJson(it, ServerAffiliationInfo::class.java) }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        // Replaces the whole result object: 0, a delay, or -1 as ServerAffiliationInfo describes.
        serverAffStorage.encode(guid, Gson().toJson(ServerAffiliationInfo(testResult)))
    }

    fun clearAllTestDelayResults() {
        serverAffStorage.clearAll()
    }
}

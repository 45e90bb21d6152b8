/*
 * Typed get and set over MMKV's default instance. Every getter falls back to its default for a
 * missing key, so 0, false or empty text cannot be told apart from unset.
 */
package com.elrara.soren.utils

import com.tencent.mmkv.MMKV

/**
 * App-wide values over the default MMKV store.
 */
object FileManager {
    /**
     * Looked up on each call, so MMKV.initialize must run first, which AngApplication.onCreate
     * does.
     */
    private val storage: MMKV get() = MMKV.defaultMMKV()

    fun set(key: String, value: Int) = storage.encode(key, value)
    fun set(key: String, value: Long) = storage.encode(key, value)
    fun set(key: String, value: String) = storage.encode(key, value)
    fun set(key: String, value: Boolean) = storage.encode(key, value)

    fun getInt(key: String, default: Int = 0): Int = storage.decodeInt(key, default)
    fun getLong(key: String, default: Long = 0L): Long = storage.decodeLong(key, default)
    /**
     * decodeString can still return null, so the default is applied again.
     */
    fun getString(key: String, default: String = ""): String = storage.decodeString(key, default) ?: default
    fun getBoolean(key: String, default: Boolean = false): Boolean = storage.decodeBool(key, default)
}

/*
 * Returns one base address from a system property, or a loopback default when it is unset.
 */
package com.elrara.soren.util

/**
 * The arguments hide the API addresses and are not decoded here: every address comes from the
 * "soren.api" setting (a system property), which points at the stand-in API server.
 */
object getter {
    fun v2ray(data: String, key: String): String = System.getProperty("soren.api", "http://127.0.0.1:8787")
}

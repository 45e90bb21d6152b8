/*
 * Service-side handle that V2RayServiceManager holds: the Service itself, tunnel start and stop,
 * and socket protection.
 */
package com.elrara.soren.service

import android.app.Service

interface ServiceControl {
    fun getService(): Service
    fun startService()
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
}

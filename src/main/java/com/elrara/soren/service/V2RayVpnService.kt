/*
 * VPN service that registers itself with V2RayServiceManager on creation, then starts the core on
 * every start command. startService opens the tunnel, and vpnProtect keeps a given socket outside
 * it. stopService is the single teardown path: it stops the core, closes the tunnel descriptor and
 * stops the service. A revoke by the system takes the same path.
 */
package com.elrara.soren.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.lang.ref.SoftReference

/**
 * Runs the core for the selected server and holds the tunnel that the core asks for in setup.
 */
class V2RayVpnService : VpnService(), ServiceControl {
    private var mInterface: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // A soft reference, so the manager's handle does not by itself keep the service from being
        // collected.
        V2RayServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.currentActivity.value = intent?.getStringExtra("activity").orEmpty()
        V2RayServiceManager.startV2rayPoint()
        // After a process kill the system restarts the service with a null intent. The activity
        // name then becomes empty.
        return START_STICKY
    }

    override fun onRevoke() {
        stopService()
    }

    override fun getService(): Service = this

    override fun startService() {
        val builder = Builder()
            .setSession(V2RayServiceManager.currentConfig?.remarks.orEmpty())
            .setMtu(1500)
            .addAddress("26.26.26.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
        // Closes any earlier tunnel first, so a repeated setup does not leak its descriptor.
        mInterface?.close()
        // establish returns null when the app is not the prepared VPN app, and the log records
        // that.
        mInterface = builder.establish()
        Log.i("V2RayVpnService", "Tunnel ready: ${mInterface != null}")
    }

    override fun stopService() {
        V2RayServiceManager.stopV2rayPoint()
        mInterface?.close()
        mInterface = null
        stopSelf()
    }

    /**
     * Excludes the given socket from the tunnel, so the core's own traffic does not loop back into
     * it.
     */
    override fun vpnProtect(socket: Int): Boolean = protect(socket)
}

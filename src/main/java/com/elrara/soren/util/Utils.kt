/*
 * Small helpers: stopping the service with message code 4, the app's private assets directory, a
 * key string for the core and the probe addresses for delay tests.
 */
package com.elrara.soren.util

import android.content.Context
import android.provider.Settings
import android.util.Base64

object Utils {
    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }

    /**
     * getDir creates app_assets in the app's data directory when missing. A null context gives an
     * empty path.
     */
    fun userAssetPath(context: Context?): String = context?.getDir("assets", 0)?.absolutePath ?: ""

    /**
     * 32 bytes for the core's XUDP base key, from the ANDROID_ID setting name.
     */
    fun getDeviceIdForXUDPBaseKey(): String =
        Base64.encodeToString(Settings.Secure.ANDROID_ID.toByteArray().copyOf(32), Base64.NO_PADDING or Base64.URL_SAFE)

    /**
     * second selects the google.com probe. The default is gstatic.com.
     */
    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) "https://www.google.com/generate_204" else "https://www.gstatic.com/generate_204"
}

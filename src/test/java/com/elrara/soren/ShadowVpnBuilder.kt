/*
 * Lets VpnService code configure and establish a tunnel under Robolectric with no device support.
 * The add calls record nothing and return the real Builder, so chained calls keep going.
 */
package com.elrara.soren

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The device's part of the tunnel, which the JVM lacks: the builder takes the addresses as given
 * and establish hands back one end of a pipe.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /**
     * createPipe returns the read end first, and only that end is handed out; the write end is not
     * kept.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

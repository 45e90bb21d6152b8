/*
 * Runs a config check against the given URLs for one cached server, labelled by its remarks and
 * first address.
 */
package com.elrara.soren.ui.fragments

import kotlinx.coroutines.delay

internal class CheckConfigAtIndex(
    private val fragment: HomeFragment,
    private val index: Int,
    private val urls: List<String>
) {
    suspend fun execute(): Unit? {
        // Pauses 100 ms, then yields null if the activity, view model, cache or indexed entry is
        // missing.
        delay(100)
        return fragment.mainActivity?.mainViewModel?.serversCache?.getOrNull(index)?.let {
            fragment.mainActivity?.checkConfigApi(urls, fragment.requireContext(), "${it.config.remarks} - ${it.config.outboundBean?.settings?.vnext?.get(0)?.address}")
        }
    }
}

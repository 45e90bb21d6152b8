/*
 * Passes its pairs, fragment and URLs unchanged to CheckInvalidPings and returns that result.
 */
package com.elrara.soren.ui.fragments

internal class CheckInvalidConfigs(
    private val invalidPings: List<Pair<Int, Int>>,
    private val fragment: HomeFragment,
    private val urls: List<String>
) {
    suspend fun execute() = CheckInvalidPings(invalidPings, fragment, urls).execute()
}

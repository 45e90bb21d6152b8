/*
 * Checks the listed servers concurrently, with one child coroutine per pair, using each pair's
 * first value as the cache index.
 */
package com.elrara.soren.ui.fragments

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class CheckInvalidPings(
    private val invalidPings: List<Pair<Int, Int>>,
    private val fragment: HomeFragment,
    private val urls: List<String>
) {
    /**
     * coroutineScope returns only after every check finishes, and one failure cancels the rest.
     */
    suspend fun execute() = coroutineScope {
        invalidPings.map { ping ->
            async {
                CheckConfigAtIndex(fragment, ping.first, urls).execute()
            }
        }.awaitAll()
    }
}

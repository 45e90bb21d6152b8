/*
 * Test result per server, stored as JSON by MmkvManager. testDelayString shows 0 as empty and 250
 * as "250ms".
 */
package com.elrara.soren.dto

/**
 * testDelayMillis is 0 before a test, the delay after one, -1 when it failed.
 */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L) {
    val testDelayString: String
        get() = if (testDelayMillis == 0L) "" else "${testDelayMillis}ms"
}

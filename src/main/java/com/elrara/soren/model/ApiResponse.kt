/*
 * Plain holder of an API reply: a message text and a Settings object.
 */
package com.elrara.soren.model

data class ApiResponse(
    val personalMessage: String,
    val settings: Settings
)

/*
 * Update notice that EnQUtils.showUpdateContent passes to UpdateDialogTask: kind, version number,
 * text, download address and a flag.
 */
package com.elrara.soren.model

data class UpdateData(
    val type: String,
    val version: Long,
    val message: String,
    val appUrl: String,
    val optionalUpdate: Boolean
)

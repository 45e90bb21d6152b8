/*
 * Opens the MMKV store with ID MAIN in multi-process mode and throws IllegalStateException if MMKV
 * returns null.
 */
package com.elrara.soren.ui.fragments

import com.tencent.mmkv.MMKV

internal object MainStorageProvider : () -> MMKV {
    override fun invoke(): MMKV =
        checkNotNull(MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)) {
            "Failed to initialize mainStorage"
        }
}

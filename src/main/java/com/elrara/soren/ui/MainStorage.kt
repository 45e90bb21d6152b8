/*
 * Each call asks MMKV for the "MAIN" store in multi-process mode.
 */
package com.elrara.soren.ui

import com.tencent.mmkv.MMKV

object MainStorage : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID(
        "MAIN",
        MMKV.MULTI_PROCESS_MODE
    )
}

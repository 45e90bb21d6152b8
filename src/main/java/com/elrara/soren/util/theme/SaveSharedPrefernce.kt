/*
 * Reads the saved theme choice from the private "theme" preferences. It returns 0 when nothing is
 * saved.
 */
package com.elrara.soren.util.theme

import android.content.Context

object SaveSharedPrefernce {
    /**
     * 0 follows the system, 1 is night, 2 is day.
     */
    fun getChecktheme(context: Context): Int =
        context.getSharedPreferences("theme", Context.MODE_PRIVATE).getInt("checktheme", 0)
}

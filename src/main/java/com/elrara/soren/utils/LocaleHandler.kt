/*
 * Offers a language picker and applies the choice app-wide through AppCompat's per-app locales,
 * which recreates running activities.
 */
package com.elrara.soren.utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.elrara.soren.R

class LocaleHandler(private val context: Context) {
    /**
     * Lists R.array.language_select; the chosen entry's tag becomes the app's locale.
     */
    fun showLanguageSelectionDialog(activity: Activity) {
        // Tags are looked up by position, so language_select and language_select_value must match
        // in order and length.
        val tags = context.resources.getStringArray(R.array.language_select_value)
        AlertDialog.Builder(activity)
            .setItems(R.array.language_select) { dialog, which ->
                dialog.dismiss()
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags[which]))
            }
            .show()
    }
}

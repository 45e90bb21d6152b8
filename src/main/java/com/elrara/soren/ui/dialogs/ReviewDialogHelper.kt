/*
 * Counts calls to showReviewDialogIfNeeded in a value kept through FileManager. Every fifth call
 * it asks the user for a review through CustomDialogHelper, unless the user already agreed once.
 * Yes stores the done flag, logs an event and opens the store listing. No only logs and closes the
 * dialog, so the prompt comes back five calls later.
 */
package com.elrara.soren.ui.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import com.elrara.soren.AngApplication
import com.elrara.soren.R
import com.elrara.soren.utils.FileManager

object ReviewDialogHelper {
    private const val KEY_OPEN_COUNT = "open_count"
    private const val KEY_REVIEW_DONE = "review_done"
    private const val SHOW_INTERVAL = 5 // Show dialog every 5 opens

    fun showReviewDialogIfNeeded(context: Context) {
        // Only a live Activity can host the dialog; anything else returns before the counter is
        // touched.
        val activity = context as? Activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return

        val openCount = FileManager.getInt(KEY_OPEN_COUNT) + 1
        val reviewDone = FileManager.getBoolean(KEY_REVIEW_DONE, false)

        // The count is saved before the check, so it grows on every call even when no dialog
        // appears. For example, a stored 4 becomes 5, which divides evenly by 5 and shows the
        // dialog if reviewDone is false.
        FileManager.set(KEY_OPEN_COUNT, openCount)

        if (openCount % SHOW_INTERVAL == 0 && !reviewDone) {
            CustomDialogHelper.customDialog(
                title = activity.getString(R.string.feedback),
                message = activity.getString(R.string.feedback_desc),
                btnGoodText = activity.getString(R.string.yes),
                btnBadText = activity.getString(R.string.no),
                btnGoodListener = { _, dialog ->
                    FileManager.set(KEY_REVIEW_DONE, true) // Never show again if clicked yes
                    dialog.dismiss()
                    AngApplication.analytics.logEvent("review_button_yes", null)
                    openPlayStore(activity)
                },
                btnBadListener = { _, dialog ->
                    AngApplication.analytics.logEvent("review_button_no", null)
                    dialog.dismiss()
                },
                context = activity,
                showBtnBad = true,
                isCancelable = false
            )
        }
    }

    private fun openPlayStore(activity: Activity) {
        val packageName = activity.packageName
        val playStoreIntent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("com.android.vending")
        }
        // If the store app cannot be started, the exception leads to the web listing page instead.
        try {
            activity.startActivity(playStoreIntent)
        } catch (_: Exception) {
            val webIntent = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(webIntent)
        }
    }
}

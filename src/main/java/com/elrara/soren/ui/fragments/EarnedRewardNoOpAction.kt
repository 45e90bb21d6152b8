/*
 * Dialog click handler that leaves the dialog open and ignores both arguments.
 */
package com.elrara.soren.ui.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog

internal object EarnedRewardNoOpAction : Function2<View, AlertDialog, Unit> {
    override fun invoke(view: View, dialog: AlertDialog) = Unit
}

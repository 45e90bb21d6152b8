/*
 * Builds and shows a styled two-button dialog from the custom_dialog layout. It sets the title and
 * message, gives each button a click handler that receives the clicked view and the dialog, and
 * makes the window transparent at 80% of the screen width. The buttons never close the dialog on
 * their own, so callers dismiss it inside their listeners.
 */
package com.elrara.soren.ui.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrara.soren.R

object CustomDialogHelper {
    fun customDialog(
        title: String,
        message: String,
        btnGoodText: String = "Update",
        btnBadText: String = "Later",
        btnGoodListener: (View, AlertDialog) -> Unit = { _, _ -> },
        btnBadListener: (View, AlertDialog) -> Unit = { _, _ -> },
        context: Context, showBtnBad: Boolean = true, isCancelable: Boolean = false
    ) : AlertDialog {
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null)
        builder.setView(dialogView)

        val titleView = dialogView.findViewById<TextView>(R.id.titleTextView)
        val messageView = dialogView.findViewById<TextView>(R.id.messageTextView)
        titleView.text = title
        messageView.text = message

        // An empty message hides the message view, leaving only the title and buttons.
        if (message == "") {
            messageView.visibility = View.GONE
        }

        val btnGood = dialogView.findViewById<TextView>(R.id.btnGood)
        val btnBad = dialogView.findViewById<TextView>(R.id.btnBad)
        btnGood.text = btnGoodText
        btnBad.text = btnBadText

        // The dialog is created before the listeners are attached, so each listener can be handed
        // it, for example to call dismiss.
        val alertDialog = builder.create()

        btnGood.setOnClickListener {
            btnGoodListener(it, alertDialog)
        }

        btnBad.setOnClickListener {
            btnBadListener(it, alertDialog)
        }

        if (!showBtnBad) {
            btnBad.visibility = View.GONE
        }

        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // Menghilangkan latar belakang default
        alertDialog.setCancelable(isCancelable)
        alertDialog.show()

        // Mengatur ukuran dialog
        alertDialog.window?.apply {
            // The size is set after show. On a 1080-pixel-wide screen the width becomes 864
            // pixels, and the height follows the content.
            setLayout((context.resources.displayMetrics.widthPixels * 0.8).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        return alertDialog
    }
}

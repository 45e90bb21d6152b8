/*
 * Shows a non-cancelable progress dialog built from custom_progress, with a title and one row per
 * message. Each row holds a small circle drawable followed by the text. The dialog is built only
 * on the first show call and kept in dialog. Later calls just show that same dialog again, so any
 * new title or messages passed then are ignored. dismiss hides it without clearing the reference,
 * so it can be shown again.
 */
package com.elrara.soren.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrara.soren.R

class CustomProgressDialog(private val context: Context) {

    var dialog: Dialog? = null

    fun show(title: String, messages: List<String>) {
        if (dialog == null) {
            dialog = Dialog(context)
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val dialogView = LayoutInflater.from(context).inflate(R.layout.custom_progress, null)
            dialog?.setContentView(dialogView)

            val tvTitle: TextView = dialogView.findViewById(R.id.tvTitle)
            tvTitle.text = title

            val container: LinearLayout = dialogView.findViewById(R.id.messageContainer)
            // Clears any views the layout already placed in the container before the message rows
            // are added.
            container.removeAllViews()

            container.gravity = android.view.Gravity.START // Align to the start

            for (message in messages) {
                val rowLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.START
                    setPadding(0, 8, 0, 4)
                }

                val circle = View(context).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.mainColor))
                    // This size, the padding and the margins are raw pixel values that are not
                    // scaled for screen density.
                    val size = 16 // Ukuran lingkaran
                    layoutParams = LinearLayout.LayoutParams(size, size).apply {
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        rightMargin = 12
                        leftMargin = 12
                    }
                    layoutParams.width = size
                    layoutParams.height = size
                    // This replaces the solid color set above with the circle drawable as the
                    // background.
                    setBackgroundResource(R.drawable.circle)
                }

                val textView = TextView(context).apply {
                    text = message
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }

                rowLayout.addView(circle)
                rowLayout.addView(textView)
                container.addView(rowLayout)
            }

            // On a 1080-pixel-wide screen the width becomes 810 pixels.
            dialog?.window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.75).toInt(), // 75% dari lebar layar
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

            dialog?.setCancelable(false)
        }
        // Runs on every call, whether the dialog was just built or reused.
        dialog?.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}

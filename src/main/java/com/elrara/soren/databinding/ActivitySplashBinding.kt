/*
 * Hand-written binding for the splash layout. It inflates with no parent, so the caller sets root
 * as content, and it resolves the version label, retry button, failure text and progress bar once.
 * A missing id fails at construction.
 */
package com.elrara.soren.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.elrara.soren.R

class ActivitySplashBinding private constructor(val root: View) {
    val appVersion: TextView = root.findViewById(R.id.app_version)
    val tryagainBtn: Button = root.findViewById(R.id.tryagain_btn)
    val failedFetch: TextView = root.findViewById(R.id.failed_fetch)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}

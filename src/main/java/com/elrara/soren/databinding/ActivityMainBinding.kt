/*
 * Hand-written view binding. It inflates activity_main with no parent and looks up its pager once,
 * so a layout without view_pager fails at construction.
 */
package com.elrara.soren.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.elrara.soren.R

class ActivityMainBinding private constructor(val root: View) {
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

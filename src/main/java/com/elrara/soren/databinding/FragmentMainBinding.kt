/*
 * Hand-written binding for the main fragment's layout. It resolves the ripple background, the
 * connect button and its progress, the menu image, the add-time button and the name, time and
 * timer labels in one pass. Every id must exist in fragment_main.
 */
package com.elrara.soren.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.elrara.soren.R
import com.loopeer.shadow.ShadowView
import com.skyfishjy.library.RippleBackground

class FragmentMainBinding private constructor(val root: View) {
    val content: RippleBackground = root.findViewById(R.id.content)
    val btnConnect: ShadowView = root.findViewById(R.id.btn_connect)
    val imgMenu: ImageView = root.findViewById(R.id.imgMenu)
    val btnAddMoreTime: Button = root.findViewById(R.id.btn_add_more_time)
    val lblConnect: TextView = root.findViewById(R.id.lbl_connect)
    val lblName: TextView = root.findViewById(R.id.lbl_name)
    val lblTime: TextView = root.findViewById(R.id.lbl_time)
    val lblTimerFake: TextView = root.findViewById(R.id.lbl_timer_fake)
    val progressConnect: ProgressBar = root.findViewById(R.id.progress_connect)

    companion object {
        // With attachToParent true, inflate returns the parent rather than the layout, so root
        // becomes the parent. The lookups still find the views inside it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentMainBinding(inflater.inflate(R.layout.fragment_main, parent, attachToParent))
    }
}

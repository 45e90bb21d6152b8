/*
 * Supplies the pages of a ViewPager2, reporting a single page and building a new HomeFragment for
 * any position it is asked for.
 */
package com.elrara.soren.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elrara.soren.ui.fragments.HomeFragment

class MainAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            // Every position, including unexpected ones, yields a HomeFragment, so raising the
            // count alone only adds duplicate home pages.
            0 -> HomeFragment()
            else -> HomeFragment()
        }
    }

    override fun getItemCount(): Int = 1 // Number of fragments in the ViewPager2
}

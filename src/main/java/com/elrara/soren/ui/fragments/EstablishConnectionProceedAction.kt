/*
 * Zero-argument callback that calls proceedForConnect on the fragment it holds.
 */
package com.elrara.soren.ui.fragments

internal class EstablishConnectionProceedAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() = fragment.proceedForConnect()
}

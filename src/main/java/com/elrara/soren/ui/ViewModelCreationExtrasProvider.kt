/*
 * Supplies CreationExtras for a lazily created ViewModel: the optional producer's result when one
 * is given, otherwise the activity's default extras.
 */
package com.elrara.soren.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val owner: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val extras: CreationExtras? = extrasProducer?.invoke()
        return extras ?: owner.defaultViewModelCreationExtras
    }
}

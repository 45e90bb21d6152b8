/*
 * Hands out the activity's ViewModelStore on each invoke, scoping ViewModels to that activity.
 */
package com.elrara.soren.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val owner: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return owner.viewModelStore
    }
}

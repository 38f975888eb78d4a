package com.pridevo.unifi.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Turns a one-argument view model constructor into a function giving a ViewModelProvider.Factory
 * for that argument.
 */
fun <T : ViewModel, A> singleArgViewModelFactory(constructor: (A) -> T): (A) -> ViewModelProvider.Factory {
    return { arg: A ->
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = constructor(arg) as V
        }
    }
}

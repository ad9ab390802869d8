/*
 * Turns a LiveData into one that emits each value paired with the value before it.
 */
package com.selvivan.common.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <T> LiveData<T>.withPreviousValue(): LiveData<Pair<T?, T>> {
    val result = MediatorLiveData<Pair<T?, T>>()
    // The first emission pairs with null; for values A then B it emits (null, A) and then (A, B).
    var previous: T? = null
    result.addSource(this) { value ->
        result.value = previous to value
        previous = value
    }
    return result
}

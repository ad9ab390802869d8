/*
 * Spinner helpers: setValues fills a spinner from a list of strings using the platform's standard
 * item layouts, and onItemSelected hands the chosen position to a callback.
 */
package com.selvivan.common.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

fun Spinner.setValues(values: List<String>) {
    // Replaces any previous adapter; the selection then refers to the new list.
    adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, values).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}

fun Spinner.onItemSelected(callback: (index: Int) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // Passes the position only; the callback looks up the value in its own list.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = callback(position)

        // A spinner with values always has a selection.
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
}

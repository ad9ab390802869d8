/*
 * Seek bar listener that forwards only changes the user makes, skipping programmatic progress
 * changes, and ignores touch start and stop.
 */
package com.selvivan.common.ui

import android.widget.SeekBar

class SeekBarUserChangeListener(private val onUserChange: (progress: Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) onUserChange(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

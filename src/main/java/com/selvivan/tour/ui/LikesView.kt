/*
 * Shows a tour's like count in a text view, after a fixed symbol, each time setTour is called.
 */
package com.selvivan.tour.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.selvivan.tour.Tour

class LikesView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    fun setTour(tour: Tour) {
        text = "\u2665 ${tour.numberOfLikes}"
    }
}

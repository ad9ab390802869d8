package com.selvivan.tour.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.selvivan.tour.Tour

/**
 * The number of likes of a tour, behind a heart.
 */
class LikesView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    fun setTour(tour: Tour) {
        text = "\u2665 ${tour.numberOfLikes}"
    }
}

/*
 * Image view that loads an ImageResource in the background within the hosting BaseActivity's
 * lifecycle scope and shows it cropped, fitted or as a circle. Every setImage or removeImage call
 * first cancels the pending load and clears the drawable, so when the view is reused a late result
 * for an older image cannot replace the newer one. Loads also end with the activity's lifecycle.
 */
package com.selvivan.common.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.lifecycle.lifecycleScope
import com.selvivan.resource.ImageResource
import com.selvivan.tour.TourId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LoadingImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * At most one load runs per view; this holds it so the next call can cancel it.
     */
    private var loading: Job? = null

    /**
     * teaser: the image fills the view, cropped; otherwise it is shown whole. A profile image is
     * shown as a circle. Without an image the view stays empty.
     */
    fun setImage(image: ImageResource?, tourId: TourId?, teaser: Boolean, isProfileImage: Boolean = false) {
        loading?.cancel()
        setImageDrawable(null)
        // Made visible even for a null image, in which case it stays empty.
        visibility = VISIBLE
        if (image == null) return
        scaleType = if (teaser) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        // Throws if the view's context is not inside a BaseActivity.
        loading = context.findBaseActivity().lifecycleScope.launch {
            // A failed load leaves the view empty.
            val bitmap = image.loadAsBitmap(tourId, context) ?: return@launch
            setImageDrawable(
                if (isProfileImage) RoundedBitmapDrawableFactory.create(resources, bitmap).apply { isCircular = true }
                else BitmapDrawable(resources, bitmap)
            )
        }
    }

    /**
     * visibility is a View constant such as GONE or INVISIBLE.
     */
    fun removeImage(visibility: Int) {
        loading?.cancel()
        setImageDrawable(null)
        this.visibility = visibility
    }
}

/*
 * Full-screen viewer for a single image. showImage writes the ImageResource as compact JSON, plus
 * an optional tour id, into the intent; onCreate parses them back and hands them to a
 * LoadingImageView that shows the whole image.
 */
package com.selvivan.common.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.selvivan.databinding.PhotoViewActivityBinding
import com.selvivan.json.JsonField
import com.selvivan.resource.ImageResource
import com.selvivan.tour.TourId

class PhotoViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = setContentViewFromBinding(PhotoViewActivityBinding::inflate)
        // Expects the image extra to be present; without it the !! throws.
        val image = ImageResource(JsonField.parse(intentParameters.getString(IMAGE_PARAM)!!))
        // teaser = false shows the image whole instead of cropped.
        binding.photo.setImage(image, intentParameters.getString(TOUR_ID_PARAM)?.let { TourId(it) }, teaser = false)
    }

    companion object {
        private const val IMAGE_PARAM = "image"
        private const val TOUR_ID_PARAM = "tourId"

        fun showImage(image: ImageResource?, tourId: TourId?, activity: Activity) {
            // A null image opens nothing.
            if (image == null) return
            activity.startActivity(Intent(activity, PhotoViewActivity::class.java).apply {
                putExtra(IMAGE_PARAM, image.toJson().toCompactJsonString())
                // With no tour id the extra is left out, and onCreate then reads it back as null.
                tourId?.let { putExtra(TOUR_ID_PARAM, it.value) }
            })
        }
    }
}

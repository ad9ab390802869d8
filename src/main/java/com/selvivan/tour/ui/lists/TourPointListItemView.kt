/*
 * Draws one station of a tour as a RecyclerView row: the tour title, an image, the title, a short
 * description and the distance from a shared reference location. The adapter calls setTourPoints
 * with the neighbouring points. The distance is redrawn both then and whenever the reference
 * location LiveData emits, and each time it reads whichever point was set last. A click opens that
 * point's details screen.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.R
import com.selvivan.common.ui.BaseViewGroup
import com.selvivan.databinding.TourPointListItemBinding
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.ui.details.TourPointDetailsActivity

class TourPointListItemView(context: Context, lifecycleOwner: LifecycleOwner, private val referenceLocation: LiveData<ReferenceLocation?>) :
        RelativeLayout(context), BaseViewGroup {
    val binding = TourPointListItemBinding.inflate(inflater, this)
    /**
     * This stays null until setTourPoints runs. Until then a click does nothing, and the distance
     * is drawn without a point.
     */
    private var point: FullTourPoint? = null

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        resources.getDimensionPixelSize(R.dimen.lists_item_padding).let { setPadding(it, it, it, it) }
        referenceLocation.observe(lifecycleOwner) { showDistance() }
        setOnClickListener { point?.let { TourPointDetailsActivity.show(context, it.tourId, it.id) } }
    }

    /** The tour title shows only above the first of consecutive stations of the same tour. */
    fun setTourPoints(point: FullTourPoint, pointBefore: FullTourPoint?, pointAfter: FullTourPoint?) {
        this.point = point
        binding.tourTitle.text = point.tourTitle
        // Example: a t1 row placed after another t1 row hides the title. After a t2 row, or as the
        // first row where pointBefore is null, the title shows.
        binding.tourTitle.isVisible = pointBefore?.tourId != point.tourId
        binding.image.setImage(point.photo.quadraticMiddle, point.tourId, true)
        binding.title.text = point.title
        binding.description.text = point.shortDescriptionForStationList()
        showDistance()
    }

    private fun showDistance() = binding.distance.showDistance(referenceLocation.value, point?.location)

    override fun viewGroup(): ViewGroup = this
}

/*
 * A compact tour bar view that mirrors a TourSmallInfoViewModel: init stores the model and
 * observes its tour and position LiveData, and those observers update the title, likes, position
 * label and prev/next buttons. The click listeners set in the init block call into the lateinit
 * model, so init(...) must run before any click. The bar hides itself while the tour is null.
 */
package com.selvivan.tour.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.selvivan.R
import com.selvivan.common.DrawableUtil
import com.selvivan.common.ui.BaseLinearLayout
import com.selvivan.databinding.TourSmallInfoBinding
import com.selvivan.tour.ui.details.TourDetailsActivity

class TourSmallInfo(context: Context, attrs: AttributeSet) : BaseLinearLayout(context, attrs) {

    private val binding = TourSmallInfoBinding.inflate(inflater, this)

    private lateinit var model: TourSmallInfoViewModel
    private val prevIconDisabled: Drawable
    private val nextIconDisabled: Drawable

    /**
     * Is 0 while no tour is loaded, so a null position leaves next disabled until the tour
     * arrives.
     */
    private val numberOfStations: Int
        get() = model.tour.value?.numberOfPoints ?: 0

    /**
     * The disabled icons are tinted once here and reused, while the enabled icons are loaded again
     * on every setNextEnabled or setPrevEnabled call.
     */
    init {
        prevIconDisabled =
            DrawableUtil.tintDrawable(resources, R.color.icon_light, R.drawable.ic_navigate_before_dark_32)
        nextIconDisabled =
            DrawableUtil.tintDrawable(resources, R.color.icon_light, R.drawable.ic_navigate_next_dark_32)
        binding.closeTour.setOnClickListener { model.closeCurrentTour() }
        binding.prev.setOnClickListener { model.selectPreviousStationInTour() }
        binding.next.setOnClickListener { model.selectNextStationInTour() }
        binding.tourDetailsContainer.setOnClickListener {
            model.tour.value?.let { TourDetailsActivity.show(it.id, context) }
        }
    }

    fun init(
        model: TourSmallInfoViewModel,
        showCloseButton: Boolean,
        lifecycleOwner: LifecycleOwner
    ) {
        this.model = model
        model.positionInTour.observe(lifecycleOwner) { pos -> setStationPosition(pos) }
        model.tour.observe(lifecycleOwner) { tour ->
            visibility = if (tour != null) View.VISIBLE else View.GONE
            binding.likes.visibility = if (tour == null) View.GONE else View.VISIBLE
            tour?.let {
                binding.likes.setTour(it)
                binding.title.text = it.title
                // The position is applied again here because the position observer may have run
                // before the tour arrived, when numberOfStations was still 0.
                setStationPosition(model.positionInTour.value)
            }
        }
        binding.closeTour.visibility = if (showCloseButton) View.VISIBLE else View.GONE
    }

    fun setNextEnabled(enabled: Boolean) {
        binding.next.setImageDrawable(if (enabled) loadDrawable(R.drawable.ic_navigate_next_dark_32) else nextIconDisabled)
        binding.next.isEnabled = enabled
    }

    fun setPrevEnabled(enabled: Boolean) {
        binding.prev.setImageDrawable(if (enabled) loadDrawable(R.drawable.ic_navigate_before_dark_32) else prevIconDisabled)
        binding.prev.isEnabled = enabled
    }

    /**
     * A null position hides the label and turns prev off, and next is on only if the tour has
     * stations. For pos 0 of 3 stations the label reads "1 / 3" with prev off and next on. For pos
     * 2 it reads "3 / 3" and next turns off.
     */
    fun setStationPosition(pos: Int?) {
        if (pos == null) {
            binding.stationPosition.visibility = View.GONE
            setNextEnabled(numberOfStations > 0)
            setPrevEnabled(false)
        } else {
            binding.stationPosition.text = "${pos + 1} / $numberOfStations"
            binding.stationPosition.visibility = View.VISIBLE
            setPrevEnabled(pos > 0)
            setNextEnabled(pos < numberOfStations - 1)
        }
    }
}

/*
 * Header for the nearby-tours list, showing the reference location and spinners for search radius
 * and sort order. Each spinner is bound in both directions. Observers of model.settings select the
 * entry by enum ordinal, and selection callbacks write the chosen enum back through model.update
 * on a copied settings object.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.map
import com.selvivan.R
import com.selvivan.common.ui.BaseViewGroup
import com.selvivan.common.ui.onItemSelected
import com.selvivan.common.ui.setValues
import com.selvivan.databinding.NearToursHeaderBinding
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.TourListSortOrder

class NearToursHeaderView(context: Context, private val model: TourListViewModel, lifecycleOwner: LifecycleOwner): FrameLayout(context, null), BaseViewGroup {
    val binding = NearToursHeaderBinding.inflate(inflater, this)

    init {
        // When there is no reference location, the text is cleared to an empty string.
        model.settings.map { it.referenceLocation }.observe(lifecycleOwner) { location ->
            binding.fromWhere.text = location?.nearToursHeaderText(resources) ?: ""
        }

        binding.radiusLabel.setText(R.string.nearby_guides_radius)
        binding.sortingLabel.setText(R.string.nearby_guides_sorting)

        // Entries follow the enum's declaration order, so a spinner position equals the ordinal.
        // Entry k shows that radius's kilometers followed by " km".
        binding.radius.setValues(NearToursListRadius.values().map { "${it.kilometers} km" })
        model.settings.map { it.radius }.observe(lifecycleOwner) { radius ->
            binding.radius.setSelection(radius.ordinal)
        }
        // The index is mapped back through values(), which is the reverse of the ordinal-based
        // setSelection above.
        binding.radius.onItemSelected { index ->
            model.update { settings -> settings.copy(radius = NearToursListRadius.values()[index]) }
        }

        // Sort labels come from each order's message key, in declaration order, so index and
        // ordinal line up here too.
        binding.sorting.setValues(TourListSortOrder.values().map { msg(it.messageKey) })
        model.settings.map { it.sortOrder }.observe(lifecycleOwner) { sortOrder ->
            binding.sorting.setSelection(sortOrder.ordinal)
        }
        binding.sorting.onItemSelected { index ->
            model.update { settings -> settings.copy(sortOrder = TourListSortOrder.values()[index]) }
        }
    }

    override fun viewGroup(): ViewGroup = this
}

/*
 * Keeps the settings of a tour list screen in LiveData that the screen observes to reload its
 * list. init seeds the value once, and update replaces it with a function of the current value.
 */
package com.selvivan.tour.ui.lists

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.TourListSortOrder

/**
 * update compares settings with data-class equality over all five fields, so a change to any one
 * of them emits a new value, even a change to the query alone.
 */
data class TourListSettings(
        val listType: TourListType,
        val referenceLocation: ReferenceLocation? = null,
        val radius: NearToursListRadius = NearToursListRadius.KM_20,
        val sortOrder: TourListSortOrder = TourListSortOrder.DISTANCE,
        val query: String? = null
)

class TourListViewModel : ViewModel() {
    private val _settings = MutableLiveData<TourListSettings>()
    val settings: LiveData<TourListSettings> = _settings

    /**
     * The non-null assertion makes this getter, and so update, throw until init has set a value.
     */
    val current: TourListSettings get() = _settings.value!!

    /** Only the first call counts, so settings changed by the user survive a recreated activity. */
    fun init(settings: TourListSettings) {
        if (_settings.value == null) _settings.value = settings
    }

    /** An unchanged result is not emitted again, so it triggers no reload. */
    fun update(change: (TourListSettings) -> TourListSettings) {
        val newSettings = change(current)
        if (newSettings != current) _settings.value = newSettings
    }
}

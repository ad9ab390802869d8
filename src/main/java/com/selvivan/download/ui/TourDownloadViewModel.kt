/*
 * Holds the state of a tour's download screen: it loads the tour, then keeps its stored-size
 * figures current. load fills tourWithPoints and then calls updateSizeInfo; removeDownloadedData
 * and updateSizeInfo do nothing until a tour has been loaded. secondaryLoadingInfo is switched on
 * when deletion starts and is only switched off when a size update finishes, so it spans both the
 * delete and the recount.
 */
package com.selvivan.download.ui

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.download.TourSizeInfo
import com.selvivan.resource.Resource
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TourDownloadViewModel(app: Application) : BaseViewModel(app) {
    val tourWithPoints = MutableLiveData<TourWithPoints>()
    val sizeInfo = MutableLiveData<TourSizeInfo>()
    val loadingInfo = MutableLiveData(LoadingInfo.notLoading)
    val secondaryLoadingInfo = MutableLiveData(LoadingInfo.notLoading)

    fun load(tourId: TourId) {
        viewModelScope.launch {
            loadingWhile(loadingInfo, {
                TourWithPoints.getFromCacheOrLoad(tourId)
            }) {
                tourWithPoints.value = it
                updateSizeInfo()
            }
        }
    }

    fun removeDownloadedData() {
        val tour = tourWithPoints.value ?: return
        secondaryLoadingInfo.value = LoadingInfo.loadingNoText
        viewModelScope.launch {
            // Deletes the tour's whole storage dir off the main thread, which holds the map
            // subfolder as well as the resources, and recounts afterwards.
            withContext(Dispatchers.IO) { Resource.tourStorageDir(baseContext(), tour.id).deleteRecursively() }
            updateSizeInfo()
        }
    }

    fun updateSizeInfo() {
        val tour = tourWithPoints.value ?: return
        viewModelScope.launch {
            sizeInfo.value = TourSizeInfo.of(baseContext(), tour)
            // After a plain refresh with no deletion this only confirms the not-loading state.
            secondaryLoadingInfo.value = LoadingInfo.notLoading
        }
    }
}

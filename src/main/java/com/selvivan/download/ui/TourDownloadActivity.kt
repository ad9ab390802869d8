/*
 * Shows a tour's download state and lets the user start, cancel or delete the download of its
 * resource and map data. onCreate stops early when no SD card is available. Otherwise it wires the
 * buttons, observes the view model's tour, size info and loading states, and loads the tour named
 * by the intent's tour id extra. Download progress comes from DownloadService.downloadStatus. When
 * the current tour's status becomes null, the view model is asked to refresh size info, which then
 * updates the size labels and button visibility.
 */
package com.selvivan.download.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.common.DrawableUtil
import com.selvivan.common.NotificationPermissionWrapper
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.TourDownloadBinding
import com.selvivan.download.DownloadService
import com.selvivan.download.TourDownloadStatus
import com.selvivan.download.TourSizeInfo
import com.selvivan.map.ui.MapActivity
import com.selvivan.resource.Resource
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints

class TourDownloadActivity : BaseActivity() {

    val model by viewModels<TourDownloadViewModel>()

    private lateinit var binding: TourDownloadBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = setContentViewFromBinding(TourDownloadBinding::inflate)

        // Returning here skips all listeners, observers and loading. The activity only finishes
        // from the alert's callback.
        if (!Resource.isSdCardAvailable()) {
            alert(msg(R.string.download_no_sd_card)) { finish() }
            return
        }

        initListeners()

        model.tourWithPoints.observe(this) { initWithTour(it) }
        model.sizeInfo.observe(this) { updateWithSizeInfo(it) }
        // Follow the download status entry belonging to the current tour, or null if none is running
        model.tourWithPoints.switchMap { tour ->
            DownloadService.downloadStatus.switchMap { status ->
                status.firstOrNull { it.value?.tourId == tour.id } ?: MutableLiveData(null)
            }
        }.distinctUntilChanged().observe(this) { updateProgress(it) }
        model.loadingInfo.bindToFullScreenSpinner(this)
        model.secondaryLoadingInfo.observe(this) {
            binding.loadingSpinner.visibility = if (it.loading) View.VISIBLE else View.GONE
        }

        // Runs only while the view model holds no tour. After a configuration change it still
        // holds the loaded tour.
        if (model.tourWithPoints.value == null) {
            loadTourFromIntentParameters()
        }
    }

    private fun initListeners() {
        binding.download.setOnClickListener { showDownloadDialogWrapper.execute() }
        DrawableUtil.tintTopIcon(
            resources,
            binding.download,
            R.drawable.ic_file_download_dark_24dp,
            R.color.icon_dark
        )
        binding.delete.setOnClickListener { deleteResources() }
        DrawableUtil.tintTopIcon(
            resources,
            binding.delete,
            R.drawable.ic_delete_white_24dp, R.color.icon_dark
        )
        binding.cancel.setOnClickListener {
            // Shows the small spinner after a cancel. updateWithSizeInfo hides it again once fresh
            // size info arrives after the status turns null.
            model.secondaryLoadingInfo.value = LoadingInfo.loadingNoText
            model.tourWithPoints.value?.let { DownloadService.cancelDownload(it.id) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so that getIntent returns the new one, which carries the
        // tour id to load.
        setIntent(intent)

        loadTourFromIntentParameters()
    }

    private fun loadTourFromIntentParameters() {
        // The extra is required and the !! throws if it is missing. createIntent always puts it.
        model.load(TourId(intentParameters.getString(TOUR_ID_PARAM)!!))
    }

    private fun deleteResources() {
        model.removeDownloadedData()
    }

    /**
     * Download clicks go through this wrapper, which ends in
     * showDownloadDialogWithNotificationPermission. It is created as a field because it needs the
     * activity itself.
     */
    private val showDownloadDialogWrapper =
        NotificationPermissionWrapper(this) { showDownloadDialogWithNotificationPermission() }

    internal fun showDownloadDialogWithNotificationPermission() {
        // Clicks before the tour or its size info have loaded are silently ignored.
        val tour = model.tourWithPoints.value ?: return
        val sizeInfo = model.sizeInfo.value ?: return

        showDownloadDialog(tour, sizeInfo)
    }

    private fun showDownloadDialog(tour: TourWithPoints, sizeInfo: TourSizeInfo) {
        // Skips the dialog and downloads everything (true) when resources are already complete or
        // map data is small. The limit is 512 * 1000 = 512,000 bytes, so 300,000 bytes of map data
        // starts the download directly.
        if (sizeInfo.resources.downloadedCompletely || sizeInfo.mapData.expectedOverallSize < 512 * 1000) {
            DownloadService.startDownload(this, tour.tour.id, tour.tour.language, true)
            return
        }

        val options = arrayOf<CharSequence>(
            msg(R.string.download_only_audio_and_image_data),
            msg(R.string.download_download_everything)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(msg(R.string.download_download_map_data_question))
        // Item 0 ("only audio and image") passes false and item 1 ("everything") passes true,
        // matching the option order above.
        builder.setItems(options) { _, clickedItemIndex ->
            DownloadService.startDownload(this, tour.tour.id, tour.tour.language, clickedItemIndex == 1)
        }
        builder.create()
        builder.show()
    }

    private fun updateProgress(status: TourDownloadStatus?) {
        binding.progressContainer.visibility = if (status == null) View.GONE else View.VISIBLE
        binding.notInProgressContainer.visibility = if (status == null) View.VISIBLE else View.GONE
        // A null status means no download of this tour is running, for example after it finished
        // or was cancelled, so the sizes are queried again.
        if (status == null) model.updateSizeInfo()
        else {
            binding.progress.setProgress(status.percentageComplete)
            binding.progressLabel.text = status.progressInMegabytes
        }
    }

    private fun initWithTour(tour: TourWithPoints) {
        headerView?.subtitle = tour.tour.title
    }

    private fun updateWithSizeInfo(sizeInfo: TourSizeInfo) {
        binding.resourcesSize.text = Resource.readableSize(sizeInfo.resources.overallSize)
        binding.resourcesDownloadedSize.text = Resource.readableSize(sizeInfo.resources.downloadedSize)
        binding.mapDataSize.text = Resource.readableSize(sizeInfo.mapData.expectedOverallSize)
        binding.mapDataDownloadedSize.text = Resource.readableSize(sizeInfo.mapData.downloadedSize)
        binding.loadingSpinner.visibility = View.GONE
        // Delete appears as soon as any byte is downloaded. Download appears while
        // isSomethingToDownload holds.
        binding.delete.visibility = if (sizeInfo.downloadedSize > 0) View.VISIBLE else View.GONE
        binding.download.visibility = if (sizeInfo.isSomethingToDownload) View.VISIBLE else View.GONE
        // Once resources are complete, only map data can remain, so the label switches to the
        // map-data wording.
        binding.download.text = msg(if (sizeInfo.resources.downloadedCompletely)
            R.string.download_download_map_data
        else
            R.string.download_download_data)
    }

    override fun shouldShowMapButton() = true

    /**
     * Opens the whole tour's map centred on its first point, or with a null point id when the tour
     * has none. Before a tour has loaded it falls back to the base behaviour.
     */
    override fun showMap() {
        val tour = model.tourWithPoints.value
        if (tour != null)
            MapActivity.showFullTour(this, tour.tour, tour.points.firstOrNull()?.id)
        else
            super.showMap()
    }


    companion object {
        private const val TOUR_ID_PARAM = "tourId"

        fun show(context: Context, tourId: TourId) {
            context.startActivity(createIntent(context, tourId))
        }

        fun createIntent(context: Context, tourId: TourId): Intent =
            Intent(context, TourDownloadActivity::class.java).apply {
                putExtra(TOUR_ID_PARAM, tourId.value)
                // With these flags an existing instance is brought forward and receives the intent
                // in onNewIntent, instead of a second activity being stacked.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
    }

}

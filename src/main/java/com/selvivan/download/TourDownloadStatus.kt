package com.selvivan.download

import com.selvivan.tour.TourId

/**
 * Progress of a running download, e.g. 40 and "1.2 / 3.0 MB".
 */
data class TourDownloadStatus(val tourId: TourId, val percentageComplete: Int, val progressInMegabytes: String)

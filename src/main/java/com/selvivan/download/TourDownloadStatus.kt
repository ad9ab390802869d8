/*
 * Progress of one tour's download, as a percentage and a ready-made megabyte text.
 */
package com.selvivan.download

import com.selvivan.tour.TourId

data class TourDownloadStatus(val tourId: TourId, val percentageComplete: Int, val progressInMegabytes: String)

/*
 * Screen for buying one tour. It loads the tour from the server, shows the title and price, and
 * enables buying only for a priced tour that is not yet paid. The paid state combines the server's
 * flag with the stored set of paid tours, and a successful purchase adds the tour to that set.
 */
package com.selvivan.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import billing.Billing
import com.selvivan.R
import com.selvivan.common.ui.BaseActivity
import com.selvivan.databinding.PurchaseActivityBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import com.selvivan.purchase.PaidTours
import com.selvivan.tour.Tour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.launch

class PurchaseActivity : BaseActivity() {

    private lateinit var binding: PurchaseActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(PurchaseActivityBinding::inflate)
        actionBarTitle = msg(R.string.purchase_title)
        // The tour id extra is required. show always supplies it, and a missing extra throws here.
        val tourId = TourId(intentParameters.getString(TOUR_ID_PARAM)!!)

        // Stays disabled until the observer in showTour decides the tour can be bought, so no tap
        // reaches buy before the tour is known.
        binding.buy.isEnabled = false
        lifecycleScope.launch {
            // Always asks the server, which also refreshes the tour cache. On failure the user
            // sees the error, and the screen closes once the alert is dismissed.
            when (val result = TourWithPoints.load(tourId)) {
                is ApiCallSuccess -> showTour(result.value.tour)
                is ApiCallFailure -> alert(result.errorAsString) { finish() }
            }
            // The spinner is hidden in both cases, after the tour is shown or the alert is raised.
            binding.loading.isVisible = false
        }
    }

    private fun showTour(tour: Tour) {
        headerView?.subtitle = tour.title
        binding.title.text = tour.title
        binding.price.text = tour.fullPrice?.format(true) ?: ""
        // The tour counts as paid if the server says so for this user or the local set holds its
        // id. This is re-evaluated whenever the stored set changes.
        preferences.paidToursLiveData.observe(this) { paidTours ->
            val paid = tour.paidByUser || paidTours.isPaid(tour.id)
            binding.paid.isVisible = paid
            binding.buy.isEnabled = !paid && tour.fullPrice != null
        }
        binding.buy.setOnClickListener { buy(tour.id) }
    }

    private fun buy(tourId: TourId) {
        // Billing.purchase answers true or false directly, and only true records the tour as paid.
        if (Billing.purchase(tourId.value)) {
            preferences.setPaidTours(PaidTours(preferences.paidTours.tourIds + tourId))
            alert(msg(R.string.purchase_paid)) { finish() }
        } else {
            alert(msg(R.string.purchase_not_paid))
        }
    }

    companion object {
        private const val TOUR_ID_PARAM = "tourId"

        /** The billing service needs only the tour id; the language is the tour's own. */
        fun show(context: Context, tourId: TourId, language: String) {
            context.startActivity(Intent(context, PurchaseActivity::class.java).putExtra(TOUR_ID_PARAM, tourId.value))
        }
    }
}

// Stand-in for the app-store billing service (the store's in-app purchase flow). This build has no
// store to pay with, so every purchase answers unpaid.
package billing

object Billing {
    fun purchase(tourId: String): Boolean = false
}

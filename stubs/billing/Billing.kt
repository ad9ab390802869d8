// Stand-in for the app-store billing service (the store's in-app purchase flow). This build has no
// store to pay with, so every purchase answers unpaid, except for tours that a test has marked paid
// through markPaidForTest.
package billing

object Billing {
    private val paidForTest = mutableSetOf<String>()

    fun markPaidForTest(tourId: String) {
        paidForTest.add(tourId)
    }

    fun purchase(tourId: String): Boolean = tourId in paidForTest
}

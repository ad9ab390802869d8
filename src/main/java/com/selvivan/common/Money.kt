/*
 * Reads and writes money as JSON under the keys amount and currency, and formats it in the
 * device's locale.
 */
package com.selvivan.common

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import java.text.NumberFormat
import java.util.Currency

/** An amount in cents of the currency with the ISO 4217 code currencyCode, e.g. 299 "EUR". */
data class Money(val amountInCents: Long, val currencyCode: String) : JsonSerializable {

    /** In the device's locale: "€2.99" with currency, "2.99" without. */
    fun format(withCurrency: Boolean): String {
        val format = if (withCurrency)
            // An unknown currency code makes Currency.getInstance throw.
            NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(currencyCode) }
        else
            NumberFormat.getNumberInstance()
        format.minimumFractionDigits = 2
        format.maximumFractionDigits = 2
        // Always shows two fraction digits, whatever the currency: 299 becomes 2.99, and 5 becomes
        // 0.05.
        return format.format(amountInCents / 100.0)
    }

    /**
     * Gives the currency's name in the device's default locale.
     */
    fun currencyName(): String = Currency.getInstance(currencyCode).displayName

    override fun toJson() = JsonBuilder()
        .f(AMOUNT, amountInCents)
        .f(CURRENCY, currencyCode)

    companion object {
        private const val AMOUNT = "amount"
        private const val CURRENCY = "currency"

        // Reads the same keys that toJson writes.
        fun fromJson(json: JsonField) = Money(json.field(AMOUNT).asLong(), json.string(CURRENCY))
    }
}

/*
 * Attribution text and link for geocoding results, plus a dialog that shows the text and opens the
 * link.
 */
package com.selvivan.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.selvivan.R
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect

data class GeoCodeResult(val copyrightText: String, val copyrightLink: String) {

    companion object {
        /**
         * The neutral button is labeled with the link itself and fires a VIEW intent for it; the
         * positive button only closes the dialog.
         */
        fun showCopyrightDialog(text: String, link: String, context: Context) {
            AlertDialog.Builder(context)
                .setMessage(text)
                .setNeutralButton(link) { _, _ -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                .setPositiveButton(R.string.common_close, null)
                .show()
        }
    }
}

/**
 * A single geocoding hit: a center to move to and optional bounds.
 */
data class GeoCodeResultItem(val center: GeoPoint, val bounds: GeoRect?)

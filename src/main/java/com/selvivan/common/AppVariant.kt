/*
 * Reads the variant's flag and links from resources, so each build's resource set decides them.
 * isMainApp is read once at construction, while the string getters read the resources on every
 * call.
 */
package com.selvivan.common

import android.content.Context
import android.content.res.Resources
import com.selvivan.R

class AppVariant(private val resources: Resources) {

    val isMainApp: Boolean = resources.getBoolean(R.bool.is_main_app)

    fun playStoreUrl(): String = resources.getString(R.string.app_variant_play_store_url)

    fun websiteUrl(): String = resources.getString(R.string.app_variant_website_url)

    fun websiteTitle(): String = resources.getString(R.string.app_variant_website_title)

    fun variantWebsiteUrl(): String = resources.getString(R.string.app_variant_variant_website_url)

    companion object {
        fun create(context: Context) = AppVariant(context.resources)
    }
}

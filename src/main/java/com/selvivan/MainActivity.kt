/*
 * Inflates its layout through view binding and switches on the map and search buttons that
 * BaseActivity asks its subclasses about.
 */
package com.selvivan

import android.os.Bundle
import com.selvivan.common.ui.BaseActivity
import com.selvivan.databinding.MainActivityBinding

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewFromBinding(MainActivityBinding::inflate)
    }

    override fun shouldShowMapButton() = true

    override fun shouldShowSearchButton() = true
}

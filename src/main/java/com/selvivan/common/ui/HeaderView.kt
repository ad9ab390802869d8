/*
 * Toolbar used as the app's header; addButtons puts optional search and map actions into the
 * options menu. The companion's showBigPlayer is one flag shared by every instance.
 */
package com.selvivan.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import com.selvivan.R

class HeaderView(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    /**
     * Search is added before map, so it comes first in the menu; SHOW_AS_ACTION_IF_ROOM moves
     * either item into the overflow menu when the toolbar has no space.
     */
    fun addButtons(menu: Menu, showMap: Boolean, showSearch: Boolean) {
        if (showSearch) {
            menu.add(Menu.NONE, R.id.header_search, Menu.NONE, R.string.header_search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (showMap) {
            menu.add(Menu.NONE, R.id.header_map, Menu.NONE, R.string.header_map)
                .setIcon(android.R.drawable.ic_menu_mapmode)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    companion object {
        /**
         * Shared by the whole process rather than per view; starts as false.
         */
        val showBigPlayer = MutableLiveData(false)
    }
}

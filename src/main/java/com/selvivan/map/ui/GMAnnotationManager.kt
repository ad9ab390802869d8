/*
 * Defines the destroy contract shared by the map's annotation managers, plus a generic manager
 * that mirrors a LiveData list as point markers. Every new list wipes and redraws all markers, and
 * the manager remembers which annotation stands for which item so taps route back to onTap.
 */
package com.selvivan.map.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager

internal interface GMAnnotationManager {
    fun destroy()
}

internal open class PointSymbolManager<T>(
    private val plugin: AnnotationPlugin,
    private val items: LiveData<List<T>>,
    lifecycleOwner: LifecycleOwner,
    options: (T) -> PointAnnotationOptions,
    onTap: (T) -> Unit
) : GMAnnotationManager {

    private val manager = plugin.createPointAnnotationManager()
    private var drawn = emptyMap<PointAnnotation, T>()
    private val observer = Observer<List<T>> { list ->
        manager.deleteAll()
        // zip pairs annotations with items by index, which relies on create returning them in the
        // order of the options.
        drawn = manager.create(list.map(options)).zip(list).toMap()
    }

    init {
        // Returning true marks the tap as handled, and a tap on an annotation missing from drawn
        // returns false. The listener is registered before observe because observe may deliver the
        // current list at once.
        manager.addClickListener { annotation -> drawn[annotation]?.let { onTap(it); true } ?: false }
        items.observe(lifecycleOwner, observer)
    }

    override fun destroy() {
        items.removeObserver(observer)
        plugin.removeAnnotationManager(manager)
    }
}

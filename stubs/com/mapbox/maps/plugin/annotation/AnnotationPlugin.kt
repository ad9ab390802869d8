// Stand-in for the Mapbox Maps SDK v10 annotation plugin (not on Maven Central). Nothing is drawn: the managers keep
// their annotations and click listeners, so what the map would show can be read, and click() plays a tap.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin internal constructor() {

    private val managers = mutableListOf<AnnotationManager<*, *>>()

    val annotationManagers: List<AnnotationManager<*, *>>
        get() = managers

    internal fun <M : AnnotationManager<*, *>> register(manager: M): M = manager.also { managers += it }

    fun removeAnnotationManager(manager: AnnotationManager<*, *>) {
        managers -= manager
    }
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin

abstract class Annotation(val id: Long)

fun interface OnAnnotationClickListener<A> {
    fun onAnnotationClick(annotation: A): Boolean
}

abstract class AnnotationManager<A : Annotation, O>(private val build: (id: Long, option: O) -> A) {

    private var nextId = 0L
    private val drawn = mutableListOf<A>()
    private val clickListeners = mutableListOf<OnAnnotationClickListener<A>>()

    val annotations: List<A>
        get() = drawn

    fun create(option: O): A = build(nextId++, option).also { drawn += it }

    fun create(options: List<O>): List<A> = options.map { create(it) }

    fun deleteAll() = drawn.clear()

    fun addClickListener(listener: OnAnnotationClickListener<A>) {
        clickListeners += listener
    }

    /** A tap on a drawn annotation: the listeners in order until one handles it. */
    fun click(annotation: A): Boolean =
        annotation in drawn && clickListeners.any { it.onAnnotationClick(annotation) }
}

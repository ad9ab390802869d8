/*
 * A tour search answer: totalHits together with the returned items. Each item is a tour plus its
 * matches and is identified by the tour's id.
 */
package com.selvivan.tour

import com.selvivan.common.Identifiable

data class TourSearchResult(val totalHits: Long, val items: List<Item>) {
    data class Item(val tour: Tour, val matches: List<String>) : Identifiable<TourId> {
        override val id: TourId
            get() = tour.id
    }
}

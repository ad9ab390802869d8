package com.selvivan.http

/**
 * One page of a longer list; totalCount counts all items, not only this page's.
 */
data class PagedList<T>(val items: List<T>, val totalCount: Int)

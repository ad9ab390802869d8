/*
 * One page of results plus the total count the server reports for all pages.
 */
package com.selvivan.http

data class PagedList<T>(val items: List<T>, val totalCount: Int)

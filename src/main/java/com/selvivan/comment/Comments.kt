/*
 * Fetched comments plus the server's total, which can exceed the list size.
 */
package com.selvivan.comment

data class Comments(val comments: List<Comment>, val numberOfComments: Int) {
    companion object {
        const val NUMBER_OF_COMMENTS_FOR_OVERVIEW = 3
    }
}

/*
 * A typed identifier carrying its raw string value.
 */
package com.selvivan.common

interface Id {
    val value: String
}

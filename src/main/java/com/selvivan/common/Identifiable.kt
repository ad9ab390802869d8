/*
 * Marks a type that exposes an id of type T.
 */
package com.selvivan.common

interface Identifiable<T> {
    val id: T
}

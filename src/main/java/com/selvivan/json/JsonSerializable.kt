/*
 * Implemented by types that write themselves through a JsonBuilder, which nests them with f and
 * merges them with addAll.
 */
package com.selvivan.json

interface JsonSerializable {
    fun toJson(): JsonBuilder
}

package com.selvivan.resource

import java.io.File
import java.io.InputStream

/**
 * A resource's file in the local store; fileName is its absolute path.
 */
data class StoredFile(val file: File) {
    val fileName: String get() = file.absolutePath

    fun asInputStream(): InputStream = file.inputStream()
}

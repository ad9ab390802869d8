/*
 * A locally stored resource. Each asInputStream call opens a new stream, which the caller must
 * close.
 */
package com.selvivan.resource

import java.io.File
import java.io.InputStream

data class StoredFile(val file: File) {
    val fileName: String get() = file.absolutePath

    fun asInputStream(): InputStream = file.inputStream()
}

package com.selvivan.http

/**
 * Outcome of a server call: either the value or a readable error text.
 */
sealed class ApiCallResult<out T> {
    fun <R> map(f: (T) -> R): ApiCallResult<R> = when (this) {
        is ApiCallSuccess -> ApiCallSuccess(f(value))
        is ApiCallFailure -> this
    }
}

data class ApiCallSuccess<out T>(val value: T) : ApiCallResult<T>()

open class ApiCallFailure(val errorAsString: String) : ApiCallResult<Nothing>() {
    override fun toString() = "${javaClass.simpleName}($errorAsString)"
}

/**
 * The answer arrived but could not be turned into the expected value.
 */
class ApiCallProcessingError(errorAsString: String) : ApiCallFailure(errorAsString)

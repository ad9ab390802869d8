package com.selvivan.http

/**
 * Result of a server call: either a parsed value or a failure that carries a message for the user.
 * map transforms only the success value and returns a failure as it is, typed as the new result.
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
 * Marks a successful HTTP answer whose body could not be parsed, as distinct from connection or
 * status failures.
 */
class ApiCallProcessingError(errorAsString: String) : ApiCallFailure(errorAsString)

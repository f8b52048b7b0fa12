package com.example.cryptopad.core

/**
 * Outcome of an operation that can fail; Error carries the exception and fits any Result.
 */
sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()

    fun getOrNull(): T? = (this as? Success)?.value

    /** The value of a success; an Error throws its exception. */
    fun getOrThrow(): T = when (this) {
        is Success -> value
        is Error -> throw exception
    }

    /** Maps a success; an exception thrown by [transform] becomes an Error. */
    inline fun <R> mapCatching(transform: (T) -> R): Result<R> = when (this) {
        is Success -> try {
            Success(transform(value))
        } catch (e: Exception) {
            Error(e)
        }
        is Error -> this
    }
}

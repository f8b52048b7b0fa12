/*
 * Resumes a suspended key-loading continuation with a failed Result wrapping the given message in
 * an Exception.
 */
package com.example.cryptopad.data

import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal fun Continuation<Result<List<OwnerKey>>>.resumeWithAuthError(
    error: String,
) {
    resume(Result.Error(Exception(error)))
}

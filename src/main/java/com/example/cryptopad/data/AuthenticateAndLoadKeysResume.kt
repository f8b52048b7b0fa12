/*
 * Resumes a waiting key-loading continuation with the Result of loadKeys, passing its success or
 * error through unchanged.
 */
package com.example.cryptopad.data

import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal suspend fun SecureOwnerKeysRepository.resumeWithLoadedKeys(
    continuation: Continuation<Result<List<OwnerKey>>>,
) {
    continuation.resume(loadKeys())
}

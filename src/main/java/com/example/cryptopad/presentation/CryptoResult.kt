/*
 * Success carries output text and Error a message; because the class is sealed, a when over both
 * cases is exhaustive.
 */
package com.example.cryptopad.presentation

sealed class CryptoResult {
    data class Success(val output: String) : CryptoResult()
    data class Error(val message: String) : CryptoResult()
}

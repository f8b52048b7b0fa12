/*
 * Holds the outcome of checking one input field: either Success, or an Error carrying a message.
 */
package com.example.cryptopad.core.validation

/**
 * Validation result for input fields
 */
sealed class ValidationResult {
    object Success : ValidationResult()
    data class Error(val message: String) : ValidationResult()

    val isValid: Boolean
        get() = this is Success

    val errorMessage: String?
        get() = (this as? Error)?.message
}

package com.example.cryptopad.security

/**
 * Password strength levels
 */
enum class PasswordStrength {
    /**
     * Declared from weakest to strongest, so ordinal order follows strength.
     */
    WEAK,
    FAIR,
    GOOD,
    STRONG
}

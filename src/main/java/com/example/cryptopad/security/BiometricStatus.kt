package com.example.cryptopad.security

/**
 * What BiometricManager.canAuthenticate reports for strong biometrics.
 */
enum class BiometricStatus {
    AVAILABLE,
    NO_HARDWARE,
    HARDWARE_UNAVAILABLE,
    NONE_ENROLLED,
    UNKNOWN
}

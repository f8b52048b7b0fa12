/*
 * Bundles biometric, keystore, hardware-backing, device-credential and master-password state into
 * one immutable value; equality compares all six fields.
 */
package com.example.cryptopad.data

import com.example.cryptopad.security.BiometricStatus

data class SecurityStatus(
    val biometricAvailable: BiometricStatus,
    val biometricEnabled: Boolean,
    val keystoreEnabled: Boolean,
    val hardwareBacked: Boolean,
    val deviceCredentialAvailable: Boolean,
    val masterPasswordSet: Boolean,
)

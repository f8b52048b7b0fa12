package com.example.cryptopad.presentation

/** Tab of the main screen. */
enum class Tab { SETTINGS, CONTACTS, PAD }

package com.example.cryptopad.ui.components

/**
 * Each size selects the height, font size and inner padding used together by CryptoPadButton.
 */
enum class ButtonSize {
    SMALL,   // 小按钮
    MEDIUM,  // 中等按钮，默认大小
    LARGE    // 大按钮
}

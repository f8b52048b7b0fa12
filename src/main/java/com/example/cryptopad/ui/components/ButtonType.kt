package com.example.cryptopad.ui.components

/**
 * Each type picks which Material3 button is drawn, and it sets the loading spinner's color.
 */
enum class ButtonType {
    PRIMARY,      // 主要按钮
    SECONDARY,    // 次要按钮
    DANGER,       // 危险按钮
    TEXT          // 文本按钮
}

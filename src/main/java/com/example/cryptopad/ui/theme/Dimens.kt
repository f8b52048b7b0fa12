/*
 * Holds fixed dp and sp values for spacing, buttons, text fields, icons, corner radii, text and
 * elevation in one shared object, so that layouts can read them by name instead of writing
 * literals.
 */
package com.example.cryptopad.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 尺寸常量类
 * 统一管理应用中使用的尺寸值
 */
object Dimens {
    
    // 间距尺寸
    val PaddingExtraSmall = 4.dp
    /**
     * Spacing grows from 4.dp at PaddingExtraSmall through 8, 12, 16 and 24 up to 32.dp at
     * PaddingHuge.
     */
    val paddingSmall = 8.dp
    val paddingMedium = 12.dp
    val paddingLarge = 16.dp
    val paddingExtraLarge = 24.dp
    val PaddingHuge = 32.dp
    
    // 按钮尺寸
    val buttonHeightSmall = 40.dp
    /**
     * 48.dp equals MinTouchTarget, while buttonHeightSmall at 40.dp is below it.
     */
    val buttonHeightMedium = 48.dp
    val buttonHeightLarge = 56.dp
    val ButtonWidth = 112.dp
    
    // 输入框尺寸
    val TextFieldHeightSmall = 56.dp
    val TextFieldHeightMedium = 120.dp
    val TextFieldHeightLarge = 200.dp
    
    // 图标尺寸
    val IconSizeSmall = 16.dp
    val IconSizeMedium = 24.dp
    val IconSizeLarge = 32.dp
    
    // 圆角半径
    val CornerRadiusSmall = 4.dp
    val CornerRadiusMedium = 8.dp
    val CornerRadiusLarge = 12.dp
    val CornerRadiusExtraLarge = 16.dp
    
    // 文字尺寸
    val FontSizeExtraSmall = 10.sp
    val fontSizeSmall = 12.sp
    val fontSizeMedium = 14.sp
    val fontSizeLarge = 16.sp
    val FontSizeExtraLarge = 18.sp
    val FontSizeHuge = 20.sp
    val FontSizeGiant = 24.sp
    
    // 阴影尺寸
    val ElevationSmall = 2.dp
    val ElevationMedium = 4.dp
    val ElevationLarge = 8.dp
    
    // Minimum touch target size
    val MinTouchTarget = 48.dp
}

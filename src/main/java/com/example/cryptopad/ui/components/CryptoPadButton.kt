/*
 * Draws one themed button from a label and a click callback. The size picks the height, font size
 * and padding from Dimens. The type picks which Material button wraps a single shared content
 * lambda. While isLoading is true, a spinner replaces the label and the button cannot be clicked,
 * whatever enabled says.
 */
package com.example.cryptopad.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.cryptopad.ui.theme.Dimens

/**
 * 统一的按钮组件，提供一致的样式和交互体验
 * @param text 按钮文本
 * @param onClick 点击事件
 * @param modifier 修饰符
 * @param enabled 是否启用
 * @param type 按钮类型
 * @param size 按钮大小
 * @param isLoading 是否显示加载状态
 * @param fillMaxWidth 是否填充最大宽度
 */
@Composable
fun CryptoPadButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    type: ButtonType = ButtonType.PRIMARY,
    size: ButtonSize = ButtonSize.MEDIUM,
    isLoading: Boolean = false,
    fillMaxWidth: Boolean = false
) {
    // 根据按钮大小确定高度
    val buttonHeight = when (size) {
        // This height goes into baseModifier, so it applies to every button type. An outer
        // modifier can still add its own constraints before it.
        ButtonSize.SMALL -> Dimens.buttonHeightSmall
        ButtonSize.MEDIUM -> Dimens.buttonHeightMedium
        ButtonSize.LARGE -> Dimens.buttonHeightLarge
    }
    
    // 根据按钮大小确定文本大小
    val fontSize = when (size) {
        // The chosen font size also sets the spinner's height: its numeric sp value is reused as
        // dp.
        ButtonSize.SMALL -> Dimens.fontSizeSmall
        ButtonSize.MEDIUM -> Dimens.fontSizeMedium
        ButtonSize.LARGE -> Dimens.fontSizeLarge
    }
    
    // 根据按钮大小确定内边距
    val contentPadding = when (size) {
        // Padding grows with the size. SMALL pairs small horizontal padding with extra-small
        // vertical padding.
        ButtonSize.SMALL -> PaddingValues(horizontal = Dimens.paddingSmall, vertical = Dimens.PaddingExtraSmall)
        ButtonSize.MEDIUM -> PaddingValues(horizontal = Dimens.paddingLarge, vertical = Dimens.paddingSmall)
        ButtonSize.LARGE -> PaddingValues(horizontal = Dimens.paddingExtraLarge, vertical = Dimens.paddingMedium)
    }
    
    // 基础修饰符
    val baseModifier = modifier
        .height(buttonHeight)
        .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
    
    // 按钮内容
    val content: @Composable RowScope.() -> Unit = {
        if (isLoading) {
            // The spinner takes the label's place, and its height follows the font size, so the
            // content stays about as tall while loading.
            CircularProgressIndicator(
                modifier = Modifier.height(fontSize.value.dp),
                color = when (type) {
                    // Filled PRIMARY and DANGER buttons get the matching on-color so the spinner
                    // shows against their container. Outlined and text buttons have no filled
                    // background, so they use primary.
                    ButtonType.PRIMARY -> MaterialTheme.colorScheme.onPrimary
                    ButtonType.DANGER -> MaterialTheme.colorScheme.onError
                    else -> MaterialTheme.colorScheme.primary
                },
                strokeWidth = 2.dp
            )
        } else {
            // 确保文本在填充宽度时居中显示
            val textModifier = if (fillMaxWidth) {
                // The text fills the row only when the button fills the width, which gives Center
                // alignment space to centre within. Otherwise the text wraps its content and
                // starts at the left.
                Modifier.fillMaxWidth()
            } else {
                Modifier
            }
            
            Text(
                text = text,
                modifier = textModifier,
                fontSize = fontSize,
                textAlign = if (fillMaxWidth) TextAlign.Center else TextAlign.Start
            )
        }
    }
    
    // 根据按钮类型选择不同的按钮组件
    when (type) {
        ButtonType.PRIMARY -> {
            // The enabled flag is combined with !isLoading, so clicks are blocked during loading.
            // The same rule is repeated for every type.
            Button(
                onClick = onClick,
                modifier = baseModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                content = content
            )
        }
        ButtonType.SECONDARY -> {
            // The outlined variant keeps the default colors.
            OutlinedButton(
                onClick = onClick,
                modifier = baseModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                content = content
            )
        }
        ButtonType.DANGER -> {
            // Same as PRIMARY except the colors, which are swapped to the theme's error and
            // onError.
            Button(
                onClick = onClick,
                modifier = baseModifier,
                enabled = enabled && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                ),
                contentPadding = contentPadding,
                content = content
            )
        }
        ButtonType.TEXT -> {
            // The text variant has no container, but it uses the same height and padding as the
            // others.
            TextButton(
                onClick = onClick,
                modifier = baseModifier,
                enabled = enabled && !isLoading,
                contentPadding = contentPadding,
                content = content
            )
        }
    }
}

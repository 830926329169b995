/*
 * Three sizing policies, chosen per resource name by InterfaceTypographyPolicy.forName.
 */
package com.quanebex.visink.ui.typography

/** 界面文字/容器的尺寸策略。 */
enum class InterfaceTextBoxPolicy {
    GrowChrome,

    GrowContentLine,

    FrozenDesignBox,
}

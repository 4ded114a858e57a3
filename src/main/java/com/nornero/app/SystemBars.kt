package com.nornero.app

import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun setBarColorStatus(window: Window, color: Int) {
    @Suppress("DEPRECATION")
    window.statusBarColor = color
}

@Suppress("DEPRECATION")
fun getBarColorStatus(window: Window): Int = window.statusBarColor

fun setBarColorNav(window: Window, color: Int) {
    @Suppress("DEPRECATION")
    window.navigationBarColor = color
}

@Suppress("DEPRECATION")
fun getBarColorNav(window: Window): Int = window.navigationBarColor

/**
 * Pads [view] by the system-bar insets: the top bar's with [applyTop], the bottom bar's with
 * [applyBottom], and the side bars' with [applyAll]. The view's own padding is kept underneath.
 */
fun applySystemBarInsets(
    view: View,
    applyTop: Boolean = true,
    applyBottom: Boolean = true,
    applyAll: Boolean = true,
) {
    val left = view.paddingLeft
    val top = view.paddingTop
    val right = view.paddingRight
    val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            left + if (applyAll) bars.left else 0,
            top + if (applyTop) bars.top else 0,
            right + if (applyAll) bars.right else 0,
            bottom + if (applyBottom) bars.bottom else 0,
        )
        insets
    }
}

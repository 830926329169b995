package com.quanebex.visink.ui

enum class HomeCardType {
    Landscape,
    Portrait,
}

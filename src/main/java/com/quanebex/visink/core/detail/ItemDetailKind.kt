/*
 * Names the two kinds of item that detail data can describe.
 */
package com.quanebex.visink.core.detail

enum class ItemDetailKind {
    Series,
    Movie,
}

/*
 * Filmography views: every credit, series only, or movies only.
 */
package com.quanebex.visink.core.person

enum class PersonFilmographyFilter {
    All,
    Series,
    Movies,
}

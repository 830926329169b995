/*
 * The two kinds a PersonCredit can have: series or movie.
 */
package com.quanebex.visink.core.person

enum class PersonCreditKind { Series, Movie }

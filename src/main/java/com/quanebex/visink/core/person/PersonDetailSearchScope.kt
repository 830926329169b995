/*
 * Actor is the only scope, and the default for Search requests.
 */
package com.quanebex.visink.core.person

enum class PersonDetailSearchScope {
    Actor,
}

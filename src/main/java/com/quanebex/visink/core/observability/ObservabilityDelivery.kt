/*
 * Whether a log signal becomes only a breadcrumb or a full event.
 */
package com.quanebex.visink.core.observability

enum class ObservabilityDelivery { Breadcrumb, Event }

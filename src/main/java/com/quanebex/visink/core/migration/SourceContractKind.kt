/*
 * Categories that a migration source contract can belong to.
 */
package com.quanebex.visink.core.migration

enum class SourceContractKind { Ui, Feature, Quality, Provider, Architecture }

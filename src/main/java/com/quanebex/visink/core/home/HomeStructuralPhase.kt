/*
 * Structural loading states: not started, in progress, succeeded or failed.
 */
package com.quanebex.visink.core.home

enum class HomeStructuralPhase {
  Idle,
  Loading,
  Loaded,
  Failed,
}

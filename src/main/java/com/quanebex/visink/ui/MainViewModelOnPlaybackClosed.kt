/*
 * After playback closes, asks the coordinator to refresh its playback records.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

private suspend fun MainViewModel.onPlaybackClosed(coordinator: HomeFlowCoordinator) { coordinator.refreshPlaybackRecords() }

package com.quanebex.visink.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore per process for this file name.
 */
private val Context.recentServersDataStore by preferencesDataStore(name = "recent_servers")

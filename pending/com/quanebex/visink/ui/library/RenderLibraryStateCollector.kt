package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibraryFlowUiState

import kotlin.Function
import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.internal.FunctionAdapter

import kotlinx.coroutines.flow.FlowCollector

internal class RenderLibraryStateCollector(
    private val activity: LibraryCategoryActivity,
) : FlowCollector<LibraryFlowUiState>, FunctionAdapter {

    /**
     * Each emitted state is rendered straight on the activity, inside the collecting coroutine.
     */
    override suspend fun emit(value: LibraryFlowUiState) = activity.renderLibraryState(value)

    override val functionDelegate: Function<*>
        get() = AdaptedFunctionReference(2, activity, LibraryCategoryActivity::class.java, "renderLibraryState", "renderLibraryState(Lcom/quanebex/visink/core/library/LibraryFlowUiState;)V", 4)

    /**
     * Equality and hash go through functionDelegate, so two collectors for the same activity
     * compare equal even though each access builds a new reference.
     */
    override fun equals(other: Any?): Boolean {
        if (other is FlowCollector<*> && other is FunctionAdapter) return functionDelegate == other.functionDelegate
        return false
    }

    override fun hashCode(): Int = functionDelegate.hashCode()

}

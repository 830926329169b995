package com.quanebex.visink.ui.detail

import android.content.Intent
import com.quanebex.visink.BuildConfig
import com.quanebex.visink.core.quality.ProductionContentPolicy

/**
 * Acceptance-only hooks for the item-detail screen. [install] is only permitted in a debug build,
 * and [resolveOrNull] resolves the debug fixture only when `BuildConfig.DEBUG` is set.
 */
object ItemDetailAcceptanceOverrides {
    /**
     * Volatile so a factory set or cleared on one thread is visible to readers on another.
     */
    @Volatile
    private var factory: (() -> ItemDetailRuntimeDependencies)? = null

    /** Intent extra naming a fixture state. */
    const val EXTRA_VISUAL_STATE = "item_detail_visual_state"

    /** Boolean intent extra requesting the visual fixture. */
    const val EXTRA_VISUAL_FIXTURE = "item_detail_visual_fixture"

    /** Intent extra carrying a fixed clock text for visual proof. */
    const val EXTRA_CLOCK_TEXT = "item_detail_clock_text"

    /** Intent extra naming the initial focus scenario. */
    const val EXTRA_INITIAL_FOCUS = "item_detail_initial_focus"

    fun install(factory: () -> ItemDetailRuntimeDependencies) {
        // The build check runs before the factory is stored.
        ProductionContentPolicy.requireDebug(BuildConfig.DEBUG)
        this.factory = factory
    }

    fun clear() {
        factory = null
    }

    /**
     * Whether [intent] requests the visual fixture, as accepted by [ProductionContentPolicy] for
     * the current build type.
     */
    fun isVisualFixture(intent: Intent?): Boolean = ProductionContentPolicy.acceptsFixture(
        BuildConfig.DEBUG,
        intent?.getBooleanExtra(EXTRA_VISUAL_FIXTURE, false) ?: false,
    )

    /**
     * Resolves the visual fixture through reflection, so this class holds no compile-time
     * reference to the debug fixture provider. Fails if the provider cannot be resolved.
     */
    private fun resolveDebugFixture(intent: Intent?): ItemDetailRuntimeDependencies =
        try {
            val providerClass = Class.forName(
                "com.quanebex.visink.ui.detail.ItemDetailDebugFixtures",
            )
            // A Kotlin object keeps its singleton in the static INSTANCE field, so the receiver is
            // null.
            val provider = providerClass.getDeclaredField("INSTANCE").get(null)
            // The lookup needs an exact resolve(Intent) signature. A renamed class or changed
            // signature fails at run time, not at compile time.
            val method = providerClass.getDeclaredMethod("resolve", Intent::class.java)
            method.invoke(provider, intent) as ItemDetailRuntimeDependencies
        } catch (throwable: Throwable) {
            // Every Throwable, reflection errors included, becomes an IllegalStateException
            // carrying only its message.
            throw IllegalStateException(
                "Debug item-detail data is unavailable: ${throwable.message}",
            )
        }

    /**
     * This is always null in a release build. In a debug build it returns the fixture or throws,
     * never null.
     */
    fun resolveOrNull(intent: Intent? = null): ItemDetailRuntimeDependencies? =
        if (BuildConfig.DEBUG) resolveDebugFixture(intent) else null
}

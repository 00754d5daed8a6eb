/*
 * Holds a registry owner, an attach callback, a new SavedStateRegistry and the flags that track
 * attaching and restoring. performAttach must be called exactly once while the owner's lifecycle
 * is still INITIALIZED. It runs the callback, registers an AttachObserver on the lifecycle, and
 * only then marks the controller attached.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistryOwner
import component.AttachObserver
import registry.SavedStateRegistry

class SavedStateRegistryController(owner: SavedStateRegistryOwner, onAttach: () -> Unit) {

    @JvmField
    val lifecycleOwner: SavedStateRegistryOwner = owner
    @JvmField
    val attach: () -> Unit = onAttach
    @JvmField
    val savedStateRegistry: SavedStateRegistry
    @JvmField
    val components: LinkedHashMap<Any, Any>
    @JvmField
    var savedState: Bundle?
    internal var allowingSavingState: Boolean
    @JvmField
    var attached: Boolean
    @JvmField
    var restored: Boolean

    /**
     * Returns the same function stored in attach.
     */
    internal val onAttach: () -> Unit
        get() = attach

    init {
        savedStateRegistry = SavedStateRegistry(1)
        components = LinkedHashMap()
        allowingSavingState = true
        savedState = null
        attached = false
        restored = false
    }

    fun performAttach() {
        val lifecycle = lifecycleOwner.lifecycle
        // Both checks throw IllegalStateException before anything changes, so a rejected call
        // leaves the controller untouched.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        check(!attached) { "SavedStateRegistry was already attached." }
        attach.invoke()
        lifecycleOwner.lifecycle.addObserver(AttachObserver(this, 2))
        // attached is set last, so if the callback or addObserver throws, a later call is not
        // rejected as already attached.
        attached = true
    }
}

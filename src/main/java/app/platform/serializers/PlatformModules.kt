/*
 * Registers contextual serializers for Size and SizeF, and for SparseArray through a provider that
 * builds the serializer from its element serializer.
 */
package app.platform.serializers

import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import androidx.savedstate.serialization.serializers.SizeFSerializer
import androidx.savedstate.serialization.serializers.SizeSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule

@Suppress("UNCHECKED_CAST")
fun getDefaultSerializersModuleOnPlatform(): SerializersModule = SerializersModule {
    contextual(Size::class, SizeSerializer)
    contextual(SizeF::class, SizeFSerializer)
    // The provider gets the type-argument serializers, and DispatchFunction kind 0 wraps the first
    // of them.
    contextual(SparseArray::class, DispatchFunction(0) as (List<KSerializer<*>>) -> KSerializer<*>)
}

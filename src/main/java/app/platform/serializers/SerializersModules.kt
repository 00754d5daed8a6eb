/*
 * Combines a Bundle serializer module with the platform module into one module, built once when
 * the file's top-level value is first initialized.
 */
package app.platform.serializers

import android.os.Bundle
import androidx.savedstate.serialization.serializers.SavedStateSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus

val module: SerializersModule = run {
    val androidxModule = SerializersModule {
        contextual(Bundle::class, SavedStateSerializer)
    }
    val platformModule = getDefaultSerializersModuleOnPlatform()

    androidxModule + platformModule
}

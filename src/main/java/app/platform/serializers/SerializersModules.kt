package app.platform.serializers

import android.os.Bundle
import codecs.BundleSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus

val module: SerializersModule = run {
    val androidxModule = SerializersModule {
        contextual(Bundle::class, BundleSerializer)
    }
    val platformModule = getDefaultSerializersModuleOnPlatform()

    // plus throws if both modules register a serializer for the same class.
    androidxModule + platformModule
}

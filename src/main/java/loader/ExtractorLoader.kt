/*
 * Finds an extension extractor's public constructor from its class name and parameter types.
 */
package loader

import extractor.Extractor
import java.lang.reflect.Constructor

/**
 * Looks up the constructor of an extension extractor by its class name.
 */
class ExtractorLoader(private val className: String, private vararg val parameterTypes: Class<*>) {
    /**
     * Throws ClassNotFoundException for an unknown name, ClassCastException for a class that is
     * not an Extractor, and NoSuchMethodException for a missing constructor.
     */
    fun loadConstructor(): Constructor<*> =
        Class.forName(className).asSubclass(Extractor::class.java).getConstructor(*parameterTypes)
}

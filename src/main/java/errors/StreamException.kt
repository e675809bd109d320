/*
 * An IOException for stream failures that carries a message and an optional cause.
 */
package errors

import java.io.IOException

open class StreamException(message: String?, cause: Throwable?) : IOException(message, cause)

/*
 * A process-wide holder for the device token, null until it is set.
 */
package push

object PushState {
    var deviceToken: String? = null
}

/*
 * Writes a push status as a JSON string and names the keys under which the status and its extras
 * are kept.
 */
package status

import com.meizu.cloud.pushsdk.platform.message.BasicPushStatus

/**
 * A push status written as JSON, and the keys it is stored under.
 */
interface StatusSerializer {
    fun serialize(): String?
    fun getStatus(): BasicPushStatus?
    fun getExtraKey(): String?
    fun getStatusKey(): String?
}

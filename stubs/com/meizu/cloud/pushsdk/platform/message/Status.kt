// Stand-in for the Meizu push SDK's status messages and the helper that writes their basic fields.
package com.meizu.cloud.pushsdk.platform.message

import org.json.JSONObject

open class BasicPushStatus {
    var code: String? = null
    var message: String? = null
}

class SubAliasStatus : BasicPushStatus() {
    var pushId: String? = null
    var alias: String? = null
}

object a_2 {
    fun b(json: JSONObject, status: BasicPushStatus): JSONObject {
        json.put("code", status.code)
        json.put("message", status.message)
        return json
    }
}

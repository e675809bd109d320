// Stand-in for a flow of the Xiaomi push service: a flow over the one it is given.
package com.xiaomi.push.service

import kotlinx.coroutines.flow.Flow

class T_2(upstream: Flow<Any?>) : Flow<Any?> by upstream

/*
 * Short names for kotlinx flows and flow collectors of nullable Any values.
 */
package flow

typealias Flow = kotlinx.coroutines.flow.Flow<Any?>

typealias FlowCollector = kotlinx.coroutines.flow.FlowCollector<Any?>

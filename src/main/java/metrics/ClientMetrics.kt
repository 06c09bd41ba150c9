/*
 * Holds per-source drop counts with a time window, filled in through a mutable builder.
 */
package metrics

enum class DropReason { MESSAGE_TOO_OLD }

/** The events of one log source dropped for each reason. */
class SourceMetrics(val logSource: String, val dropped: Map<DropReason, Long>)

class ClientMetrics(
    val timeWindow: LongRange?,
    val sourceMetrics: List<SourceMetrics>,
    val globalMetrics: Any?,
    val namespace: String,
)

class ClientMetricsBuilder {
    var timeWindow: LongRange? = null
    var sourceMetrics: MutableList<SourceMetrics> = ArrayList()
    var globalMetrics: Any? = null
    var namespace = ""

    /**
     * build hands over the builder's own list, so later adds show up in the built metrics.
     */
    fun build() = ClientMetrics(timeWindow, sourceMetrics, globalMetrics, namespace)
}

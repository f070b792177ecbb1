/*
 * Records one provider action on a stream, with its from and to values and a reason, tagged by
 * window, sequence number and nanosecond time; toJson writes these under snake_case keys.
 */
package art.federicomoran.arcapture

class ProviderEvent(val window: Int, val seq: Long, val tNs: Long, val stream: String,
                    val provider: String, val action: String, val from: String, val to: String,
                    val reason: String) {
    fun toJson(): JObj = JObj().n("window", window).n("seq", seq)
        .n("t_ns", tNs).s("stream", stream).s("provider", provider)
        .s("action", action).s("from", from).s("to", to)
        .s("reason", reason)
}

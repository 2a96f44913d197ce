package co.misazo.app

import java.util.function.Consumer

class ApplyMessageFlags(
    private val `$encrypted`: String?,
    private val `$envelope`: NativeModels.MessageEnvelope?,
    private val `$files`: Boolean?,
    private val `$keyContent`: Boolean?,
    private val `$onDone`: Runnable?,
) : Consumer<Any?> {
    /**
     * A null field means "leave unchanged". Only the supplied state, seen and starred values are
     * copied onto the envelope before onDone runs.
     */
    override fun accept(obj: Any?) {
        if (this.`$encrypted` != null) {
            this.`$envelope`!!.state = this.`$encrypted`
        }
        if (this.`$files` != null) {
            this.`$envelope`!!.seen = this.`$files`
        }
        if (this.`$keyContent` != null) {
            this.`$envelope`!!.starred = this.`$keyContent`
        }
        this.`$onDone`!!.run()
    }
}

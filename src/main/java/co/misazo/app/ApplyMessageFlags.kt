/*
 * Copies each non-null value among state, seen and starred onto the envelope, leaving null ones
 * untouched, then runs onDone; the accepted argument is ignored.
 */
package co.misazo.app

import java.util.function.Consumer

class ApplyMessageFlags(
    private val state: String?,
    private val envelope: NativeModels.MessageEnvelope?,
    private val seen: Boolean?,
    private val starred: Boolean?,
    private val onDone: Runnable?,
) : Consumer<Any?> {
    /**
     * The envelope is needed only when some flag is non-null, but onDone must never be null.
     */
    override fun accept(obj: Any?) {
        if (this.state != null) {
            this.envelope!!.state = this.state
        }
        if (this.seen != null) {
            this.envelope!!.seen = this.seen
        }
        if (this.starred != null) {
            this.envelope!!.starred = this.starred
        }
        this.onDone!!.run()
    }
}

/*
 * Mirrors a completed label change on the in-memory envelope and then reopens the label picker.
 */
package co.misazo.app

import java.util.function.Consumer

class LabelPickConsumer(
    private val activity: MainActivity,
    private val removing: Boolean,
    private val envelope: NativeModels.MessageEnvelope,
    private val label: NativeModels.Label,
) : Consumer<Any?> {
    override fun accept(result: Any?) {
        // Adding checks for the id first, so the list never holds duplicates. The result argument
        // is ignored.
        if (removing) envelope.labelIds.remove(label.id) else if (!envelope.labelIds.contains(label.id)) envelope.labelIds.add(label.id)
        activity.showLabelPicker(envelope)
    }
}

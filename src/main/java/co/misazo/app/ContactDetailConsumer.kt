package co.misazo.app

import java.util.function.Consumer

internal class ContactDetailConsumer(
    private val activity: MainActivity,
    private val contact: NativeModels.Contact?,
    private val operation: Int
) :
    Consumer<Any?> {
    override fun accept(ignored: Any?) {
        // Operation 0 only shows the contact. Any other value first marks it "verified", so
        // contact must be non-null then.
        when (operation) {
            0 -> {
                activity.showContactDetail(contact)
            }

            else -> {
                contact!!.trust = "verified"
                activity.showContactDetail(contact)
            }
        }
    }
}

package co.misazo.app

import android.widget.EditText

/**
 * Background work on what a form's fields hold, chosen by kind: 3 sets up the KeyMail app lock with
 * a password (a and b are the password and its confirmation), 4 renames a contact (a is the name
 * field, b the contact), 5 looks up and pins a new contact's key (a is the address, b the nickname
 * field).
 */
class FieldTask(
    private val activity: MainActivity,
    private val a: Any?,
    private val b: Any?,
    private val kind: Int,
) : MainActivity.ThrowingTask {
    override fun run(): Any? = when (kind) {
        3 -> {
            val password = a as CharArray
            try {
                val setup = activity.appLock.setup(password)
                activity.provisioner.attachAppLockKey(setup.dek)
                activity.provisioner.resealAppLock()
                setup
            } finally {
                MainActivity.wipe(password, b as CharArray?)
            }
        }
        4 -> {
            val contact = b as NativeModels.Contact
            val name = (a as EditText).text.toString().trim()
            val pinned = activity.api.pinContact(contact.contactAddress, contact.fingerprint, null, contact.source, name).optJSONObject("pinned")
            contact.name = pinned?.optString("name", name) ?: name
            contact
        }
        else -> {
            val address = a as String
            val key = activity.api.resolveRecipient(address, activity.pgp)
            val name = (b as EditText).text.toString().trim()
            val pinned = activity.api.pinContact(address, key.fingerprint, String(key.keyBytes, Charsets.UTF_8), key.source, name).optJSONObject("pinned")
            NativeModels.Contact().apply {
                contactAddress = address
                this.name = pinned?.optString("name", name) ?: name
                fingerprint = key.fingerprint
                trust = pinned?.optString("trust", "tofu") ?: "tofu"
                source = key.source
            }
        }
    }
}

package co.misazo.app

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Checks an opened message's signature against the sender's key in the background (classId 0) and shows the result. */
class MainActivityRunnable(
    private val activity: AppCompatActivity,
    private val payload0: String,
    private val payload1: String,
    private val payload2: String,
    private val payload4: Any,
    private val payload5: Any,
    private val payload6: Any,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val main   = activity as MainActivity
                val domain = payload0
                val user   = payload1
                val pass   = payload2
                val senderAddress = payload4 as String
                val ownerAddress  = payload5 as java.util.ArrayList<*>
                val label = payload6 as TextView
                var status: String? = null
                try {
                    val blob = main.localMail.messageBlob(domain, user, pass)
                    if (blob.isNotEmpty()) {
                        val resolved = main.api.resolveRecipient(senderAddress, main.pgp)
                        val opened = main.pgp.decryptMessage(blob, ownerAddress, user, resolved.keyBytes)
                        status = opened.signatureStatus
                        main.localMail.saveOpened(domain, user, pass, opened)
                    }
                } catch (ignored: Exception) { }
                main.main.post(SignatureStatusRunnable(main, label, status, 0))
            }
        }
    }
}

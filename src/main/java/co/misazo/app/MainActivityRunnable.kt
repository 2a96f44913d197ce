/*
 * Background task whose classId picks the job. With 0 it loads a stored message blob, resolves the
 * sender's key, decrypts and checks the signature, saves the opened message, then posts the status
 * to the label through main.main. The secondary constructor sets classId 3, and the else branch
 * handles every non-zero id as a stock transaction. Payload slots are reused by position: for
 * transactions, payload1 and payload2 hold kind and note, and payload4 to payload6 hold shares,
 * price and fee.
 */
package co.misazo.app

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import global.omemo.app.miniapps.stocks.AddTransactionActivity

import java.math.BigDecimal

/** Checks an opened message's signature against the sender's key in the background (classId 0) and shows the result, or stores a stock transaction (classId 3). */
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
                // Stays null when the blob is empty or any step throws. The null is still posted,
                // so the label always gets an update.
                var status: String? = null
                try {
                    val blob = main.localMail.messageBlob(domain, user, pass)
                    // An empty blob skips the key lookup and decryption entirely.
                    if (blob.isNotEmpty()) {
                        val resolved = main.api.resolveRecipient(senderAddress, main.pgp)
                        val opened = main.pgp.decryptMessage(blob, ownerAddress, user, resolved.keyBytes)
                        status = opened.signatureStatus
                        // Reached only after decryption succeeds, so a failed open leaves the
                        // stored copy unchanged.
                        main.localMail.saveOpened(domain, user, pass, opened)
                    }
                } catch (ignored: Exception) { }
                // Runs outside the UI thread, so the label update is handed to main.main instead
                // of being done directly.
                main.main.post(SignatureStatusRunnable(main, label, status, 0))
            }
            else -> {
                val main   = activity as AddTransactionActivity
                val symbol = payload0
                val shares = payload4 as BigDecimal
                val price  = payload5 as BigDecimal
                val fee    = payload6 as BigDecimal
                // payload1 and payload2 arrive as kind and note, in the order the secondary
                // constructor stores them.
                AddTransactionActivity.saveTransaction(main, symbol, shares, price, fee, payload1, payload2)
            }
        }
    }

    /** Builds the stock-transaction task (classId 3). */
    constructor(
        main: AddTransactionActivity,
        symbol: String,
        shares: BigDecimal,
        price: BigDecimal,
        fee: BigDecimal,
        kind: String,
        note: String,
    ) : this(
        activity = main,
        payload0 = symbol,
        payload1 = kind,
        payload2 = note,
        payload4 = shares,
        payload5 = price,
        payload6 = fee,
        classId = 3,
    )
}

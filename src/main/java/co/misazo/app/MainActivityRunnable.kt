package co.misazo.app

import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.entities.Account
import eu.pelnemex.conversations.ui.XmppActivity
import eu.pelnemex.conversations.ui.XmppActivityLambda14

import global.omemo.app.miniapps.oncall.ScheduleDetailActivity
import global.omemo.app.miniapps.stocks.AddTransactionActivity

import java.math.BigDecimal

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Runnable shared by several screens; classId selects the task. */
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
                        val opened = main.pgp.decryptMessage(blob, ownerAddress, user, resolved.source as ByteArray)
                        status = opened.signatureStatus
                        main.localMail.saveOpened(domain, user, pass, opened)
                    }
                } catch (ignored: Exception) { }
                main.main.post(MainActivityLambda415(main, label, status, 0))
            }
            1 -> {
                val main     = activity as XmppActivity
                val account  = payload4 as Account
                val dialog   = payload5 as AlertDialog
                val runnable = payload6 as Runnable
                var deleted = false
                try {
                    val payload = JSONObject().put("domain", payload0).put("username", payload1).put("password", payload2)
                    val request = Request.Builder()
                        .url("https://portal.acme.example/api/public/account/delete")
                        .method("POST", payload.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    val client = OkHttpClient.Builder().build()
                    client.newCall(request).execute().use { response ->
                        deleted = response.isSuccessful
                        if (!deleted) Log.d(Config.LOGTAG, "portal account delete failed: HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.d(Config.LOGTAG, "portal account delete failed", e)
                }
                main.runOnUiThread(XmppActivityLambda14(main, deleted, account, dialog, runnable))
            }
            2 -> {
                val main = activity as ScheduleDetailActivity
                val email = payload0
                val password = payload1
                val domain = payload2
                val strategy = payload4 as String
                val purpose = payload5 as String
                val action = payload6 as String
                ScheduleDetailActivity.confirmSchedule(main, email, password, domain, strategy, purpose, action)
            }
            else -> {
                val main        = activity as AddTransactionActivity
                val publicKey   = payload0
                val passcode    = payload4 as BigDecimal
                val privateKey  = payload5 as BigDecimal
                val modulus     = payload6 as BigDecimal
                AddTransactionActivity.saveTransaction(main, publicKey, passcode, privateKey, modulus, payload1, payload2)
            }
        }
    }

    /** Builds the stock-transaction task (classId 3). */
    constructor(
        main: AddTransactionActivity,
        publicKey: String,
        n: BigDecimal,
        e: BigDecimal,
        d: BigDecimal,
        userId: String,
        privateKey: String,
    ) : this(
        activity = main,
        payload0 = publicKey,
        payload1 = userId,
        payload2 = privateKey,
        payload4 = n,
        payload5 = e,
        payload6 = d,
        classId = 3,
    )
}

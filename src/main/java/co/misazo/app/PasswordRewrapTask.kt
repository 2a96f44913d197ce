/*
 * Serves two unrelated jobs over four untyped slots, whose contents depend on the constructor
 * used. As a task, run re-wraps the app lock password with the salt, then wipes the password,
 * confirmation and salt whether or not that succeeds. As an OpenPGP callback, onReturn turns the
 * API result into the outcome of the future. User interaction and errors become exceptions, and
 * success stores the armored body on the message. Each entry point casts the slots to its own
 * constructor's types, so it needs an instance built by the matching constructor.
 */
package co.misazo.app

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import com.google.common.base.Joiner
import com.google.common.util.concurrent.SettableFuture

import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.crypto.PgpEngine
import eu.pelnemex.conversations.entities.Conversation
import eu.pelnemex.conversations.entities.Message

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList

import org.openintents.openpgp.OpenPgpError
import org.openintents.openpgp.util.OpenPgpApi

/**
 * Either re-wraps the app lock password (then wipes the secrets), or, when built from an
 * OpenPGP request, stores the armored result on the message and completes the future.
 */
class PasswordRewrapTask : MainActivity.ThrowingTask, OpenPgpApi.IOpenPgpCallback {
    /**
     * With the lock constructor these hold the activity, password, salt and confirmation. With the
     * OpenPGP constructor they hold the stream, message, conversation and future.
     */
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?

    constructor(activity: MainActivity, password: CharArray, salt: ByteArray, confirmation: CharArray) {
        first = activity
        second = password
        third = salt
        fourth = confirmation
    }

    constructor(stream: ByteArrayOutputStream, message: Message, future: SettableFuture<*>, conversation: Conversation) {
        first = stream
        second = message
        fourth = future
        third = conversation
    }

    override fun run(): Any {
        val activity = first as MainActivity
        val password = second as CharArray
        val salt = third as ByteArray
        val confirmation = fourth as CharArray
        try { activity.appLock.rewrapPassword(password, salt, 2) }
        finally { MainActivity.wipe(password, confirmation); MainActivity.wipe(salt) }
        // True is returned only after the wipe. A failure from rewrapPassword propagates after the
        // secrets are wiped.
        return true
    }

    override fun onReturn(result: Intent) {
        val stream = first as ByteArrayOutputStream
        val message = second as Message
        @Suppress("UNCHECKED_CAST")
        val future = fourth as SettableFuture<Any?>
        val conversation = third as Conversation
        // A missing result code is treated as an error.
        when (result.getIntExtra(OpenPgpApi.RESULT_CODE, OpenPgpApi.RESULT_CODE_ERROR)) {
            OpenPgpApi.RESULT_CODE_USER_INTERACTION_REQUIRED -> future.setException(PgpEngine.UserInputRequiredException(result.getParcelableExtra<PendingIntent>("intent")))
            // A null error still completes the future, with an empty message.
            OpenPgpApi.RESULT_CODE_ERROR -> { val error = result.getParcelableExtra<OpenPgpError>(OpenPgpApi.RESULT_ERROR); val errorMessage = error?.message; PgpEngine.logError(conversation.account, error); future.setException(IllegalStateException(errorMessage ?: "")) }
            OpenPgpApi.RESULT_CODE_SUCCESS -> try {
                stream.flush()
                val list = ArrayList<String>()
                // skips the armor header lines, the footer and any "Version" line
                val lines = stream.toString().split("\n").dropLastWhile { it.isEmpty() }
                // With five lines left after dropping trailing empty ones, only indices 2 and 3
                // are kept, each trimmed.
                for (i in 2 until lines.size - 1) { if (!lines[i].contains("Version")) { list.add(lines[i].trim()) } }
                message.encryptedBody = Joiner.on('\n').join(list.iterator())
                message.encryption = 3
                Log.d(Config.LOGTAG, "setting future after putting encrypted body in")
                future.set(null)
            } catch (e: IOException) { future.setException(e) }
        }
    }
}

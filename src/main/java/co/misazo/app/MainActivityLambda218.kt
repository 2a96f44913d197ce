package co.misazo.app

import android.content.ContentValues
import android.location.Location
import android.util.Log
import android.widget.TextView

import androidx.core.util.AtomicFile

import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.parser.IqParser
import eu.pelnemex.conversations.services.XmppConnectionService
import eu.pelnemex.conversations.xmpp.XmppConnection

import java.io.File
import java.util.function.Consumer

/**
 * Branch chosen by classId. The type of captured and o must match that branch, or the cast throws
 * ClassCastException.
 */
class MainActivityLambda218 : Consumer<Any?> {
    private val classId: Int
    private val captured: Any?
    constructor(activity: MainActivity, file: AtomicFile) { this.captured = file; this.classId = 0 }
    constructor(classId: Int, captured: Any?) { this.captured = captured; this.classId = classId }

    override fun accept(o: Any?) {

        when (classId) {
            0 -> run {

        val file = captured as androidx.core.util.AtomicFile
        // The postQuantum flag alone picks both labels: the account type text and the On/Off text.
        val info = o as OpenPgpService.KeyInfo
        (file.mNewName as TextView).text = (if (info.postQuantum) "Hybrid ML-KEM account" else "Classical OpenPGP account")
        (file.mLegacyBackupName as TextView).text = (if (info.postQuantum) "On" else "Off")

    }
            1 -> run {

        (captured as androidx.core.util.Consumer<Location>).accept(o as Location)
    }
            2 -> run {

        val service = captured as eu.pelnemex.conversations.crypto.axolotl.AxolotlService
        val iq = o as im.conversations.android.xmpp.model.stanza.Iq
        val account = service.account
        // On timeout this only logs. No devices are registered, so the previously known list stays
        // in effect.
        if (iq.type == im.conversations.android.xmpp.model.stanza.Iq.Type.TIMEOUT) {
            Log.d(Config.LOGTAG, eu.pelnemex.conversations.crypto.axolotl.AxolotlService.getLogprefix(account) + "Timeout received while retrieving own Device Ids.")
        } else {
            val ids = IqParser.deviceIds(IqParser.getItem(iq))
            Log.d(Config.LOGTAG, account.jid.asBareJid().toString() + ": retrieved own device list: " + ids)
            service.registerDevices(account.jid.asBareJid(), ids)
        }
    }
            3 -> run {

        val service = captured as XmppConnectionService
        val file = o as File
        // Checking and removing under the set's lock makes the pair atomic. Each registered path
        // suppresses exactly one deletion event, and then it is gone.
        synchronized(service.FILENAMES_TO_IGNORE_DELETION) {
            if (service.FILENAMES_TO_IGNORE_DELETION.remove(file.absolutePath)) {
                Log.d(Config.LOGTAG, "ignored deletion of " + file.absolutePath)
                return
            }
        }
        val uuids: MutableList<String?> = ArrayList()
        // Only rows of types 1, 2 and 5 whose relativeFilePath equals this absolute path are
        // marked.
        val c = service.databaseBackend.readableDatabase.query("messages", arrayOf<String?>("uuid"), "relativeFilePath=? and type in (1,2,5)", arrayOf<String?>(file.absolutePath), null, null)
        while (c.moveToNext()) {
            uuids.add(c.getString(0))
        }
        c.close()
        val db = service.databaseBackend.readableDatabase
        val values = ContentValues()
        values.put("deleted", 1)
        // All matching rows are flagged inside one transaction, so they become deleted together.
        // With zero hits the transaction is empty.
        db.beginTransaction(true)
        for (uuid in uuids) {
            db.updateWithOnConflict("messages", values, "uuid=?", arrayOf<String?>(uuid), android.database.sqlite.SQLiteDatabase.CONFLICT_NONE)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        Log.d(Config.LOGTAG, "deleted file " + file.absolutePath + " internal=false, database hits=" + uuids.size)
        // This runs after the commit and gets the same uuids, which may be an empty list.
        service.markUuidsAsDeletedFiles(uuids)
    }
            else -> run {
        val future = captured as com.google.common.util.concurrent.SettableFuture<Any>
        val iq = o as im.conversations.android.xmpp.model.stanza.Iq
        val executor = XmppConnection.RECONNNECTION_EXECUTOR
        // The mapping depends on Iq.Type declaration order: ordinal 3 completes the future, 4 is a
        // timeout, and anything else is an error. Reordering the enum changes this mapping.
        when (iq.type.ordinal) {
            3 -> future.set(iq)
            4 -> future.setException(java.util.concurrent.TimeoutException())
            else -> future.setException(im.conversations.android.xmpp.IqErrorException(iq))
        }
    }
        }
    }
}

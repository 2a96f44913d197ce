/*
 * Runs one of three mailbox jobs against a content Uri, chosen by classId. Branch 0 imports an
 * mbox file: it reads the text, splits it into messages and parses headers and body. It then
 * encrypts each body to the session's public key, wraps it as encrypted MIME and posts the batch
 * to /api/import, returning the imported count. Branch 1 exports local messages as mbox text with
 * decrypted bodies. Any other classId writes a text key backup holding the public key and
 * re-wrapped private keys. Every branch that reaches encryption, export or backup needs
 * activity.session set.
 */
package co.misazo.app

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class MainActivityDataTask(
  val activity: MainActivity,
  val uri: Uri,
  val classId: Int
) : MainActivity.ThrowingTask {
  override fun run(): Any? {
    when (classId) {
      0 -> {
        // Reads the whole stream in 8 KB chunks and decodes it as UTF-8; a null stream from the
        // resolver becomes an IllegalArgumentException.
        val mbox = activity.contentResolver.openInputStream(uri)?.use { input ->
          ByteArrayOutputStream().use { output ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
              output.write(buffer, 0, read)
              read = input.read(buffer)
            }
            output.toString(StandardCharsets.UTF_8.name())
          }
        } ?: throw IllegalArgumentException("Could not read the selected file.")

        // Split the mbox text into messages at "From " separator lines.
        val lines = mbox.replace("\r\n", "\n").replace('\r', '\n').split("\n")
        val blocks = ArrayList<MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines) {
          // The separator line itself is not stored. Lines before the first separator go into
          // their own leading block, so a file with no separators is read as a single message.
          if (line.startsWith("From ") && MailboxTransfer.YEAR_PATTERN.matcher(line).find()) {
            current = ArrayList()
            blocks.add(current)
          } else {
            if (current == null) {
              current = ArrayList()
              blocks.add(current)
            }
            current.add(line)
          }
        }

        val messages = ArrayList<MailboxTransfer.ParsedMail>()
        for (block in blocks) {
          // Header lines run up to the first empty line.
          val headerLines = ArrayList<String>()
          // After this loop, index points just past the first blank line, where the body starts; a
          // block with no blank line is all headers with an empty body.
          var index = 0
          while (index < block.size) {
            val line = block[index]
            if (line.isEmpty()) {
              index++
              break
            }
            headerLines.add(line)
            index++
          }
          // Join folded header continuation lines onto the previous header.
          val unfolded = ArrayList<String>()
          for (line in headerLines) {
            // A continuation line with no header before it is kept as its own entry.
            if ((line.startsWith(" ") || line.startsWith("\t")) && unfolded.isNotEmpty()) {
              val last = unfolded.size - 1
              unfolded[last] = unfolded[last] + " " + line.trim()
            } else {
              unfolded.add(line)
            }
          }
          val headers = LinkedHashMap<String, String>()
          for (line in unfolded) {
            val colon = line.indexOf(':')
            // Lines with no colon, or a colon in the first position, are skipped. Names are
            // lower-cased, and a repeated header keeps its last value.
            if (colon <= 0) {
              continue
            }
            headers[line.substring(0, colon).trim().lowercase(Locale.US)] = line.substring(colon + 1).trim()
          }
          val bodyBuilder = StringBuilder()
          while (index < block.size) {
            if (bodyBuilder.length > 0) {
              bodyBuilder.append('\n')
            }
            bodyBuilder.append(block[index])
            index++
          }
          // Undo the ">From " escaping and drop trailing newlines.
          val messageBody = bodyBuilder.toString().replace(Regex("(?m)^>(>*From )"), "$1").replace(Regex("\\n+$"), "")
          val fromHeader = headers["from"] ?: ""
          // A block is dropped only when From, Subject and body are all empty, such as blank lines
          // ahead of the first separator.
          if (fromHeader.isEmpty()) {
            val subjectHeader = headers["subject"] ?: ""
            if (subjectHeader.isEmpty() && messageBody.trim().isEmpty()) {
              continue
            }
          }
          val mail = MailboxTransfer.ParsedMail()
          mail.from = MailboxTransfer.safeHeader(headers["from"])
          val recipients = ArrayList<String>()
          for (part in (headers["to"] ?: "").split(",")) {
            var address = part.trim()
            if (address.isEmpty()) {
              continue
            }
            // "Ann <a@x>" yields "a@x"; a part without a bracket pair is kept as trimmed.
            val open = address.indexOf('<')
            val close = address.indexOf('>', open + 1)
            if (open >= 0 && close > open) {
              address = address.substring(open + 1, close).trim()
            }
            recipients.add(MailboxTransfer.safeHeader(address))
          }
          mail.to.addAll(recipients)
          mail.subject = MailboxTransfer.safeHeader(headers["subject"])
          mail.date = MailboxTransfer.safeHeader(headers["date"])
          mail.body = messageBody
          messages.add(mail)
        }

        // Returns 0 with no network call when nothing was parsed; the size limit is checked only
        // after the whole file is parsed.
        if (messages.isEmpty()) {
          return 0
        }
        if (messages.size > 5000) {
          throw IllegalStateException("Import is limited to 5000 messages at a time.")
          return null
        }
        val items = ArrayList<MailboxTransfer.ImportItem>()
        for (message in messages) {
          // Missing fields fall back: no recipients uses the session's own address, an empty
          // sender becomes "imported" and an empty subject becomes "(no subject)".
          val to = if (message.to.isEmpty()) MainActivity.singleton(activity.session!!.address) else ArrayList(message.to)
          val from = if (message.from.isEmpty()) "imported" else message.from
          val subject = if (message.subject.isEmpty()) "(no subject)" else message.subject
          // The body gets minimal text/plain MIME headers and a CRLF blank line. The whole payload
          // is then encrypted to the session certificate, and the "armored" field of the bridge
          // result becomes the ciphertext.
          val payload = "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" + message.body
          val ciphertext = activity.pgp.callBridge("encryptToJson", payload, activity.pgp.certificateText(activity.session!!.publicKeyBytes())).getString("armored")
          val rawMime = PgpMime.buildEncryptedMime(
            MailboxTransfer.safeHeader(from),
            MailboxTransfer.safeHeader(java.lang.String.join(", ", to)),
            "",
            MailboxTransfer.safeHeader(subject),
            ciphertext
          )
          items.add(MailboxTransfer.ImportItem(rawMime, from, to, subject, message.date))
        }
        val body = JSONObject()
        val array = JSONArray()
        for (item in items) {
          val json = JSONObject()
          json.put("rawMime", item.rawMime)
          json.put("from", item.from)
          json.put("subject", item.subject)
          json.put("date", item.date)
          val recipients = JSONArray()
          for (recipient in item.to) {
            recipients.put(recipient)
          }
          json.put("to", recipients)
          array.put(json)
        }
        body.put("items", array)
        // A response without an "imported" field counts as 0.
        val response = activity.api.requestJson("POST", "/api/import", body)
        return response.optInt("imported", 0)
      }
      1 -> {
        // Each envelope becomes a "From " separator line, five header lines, a blank line, the
        // escaped body and a blank line.
        val messages = activity.localMessagesOrSync()
        val builder = StringBuilder()
        for (envelope in messages) {
          // The placeholder stays when decryption throws.
          var body = "[misazo: message could not be decrypted for export]"
          try {
            body = activity.decryptMessage(envelope, false).body
          } catch (error: Exception) {
            // Keep the placeholder body so one bad message does not abort the export.
          }
          val storedDate = envelope.date ?: ""
          var found: Date? = null
          if (storedDate.isNotEmpty()) {
            // "Z" becomes "+0000" and fractional seconds are cut to three digits, so ".123456Z"
            // turns into ".123+0000". The patterns are then tried in order, and the first that
            // parses wins.
            val normalized = storedDate.replace("Z", "+0000").replace(Regex("(\\.\\d{3})\\d+"), "$1")
            val patterns = arrayOf(
              "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
              "yyyy-MM-dd'T'HH:mm:ssZ",
              "EEE, dd MMM yyyy HH:mm:ss Z",
              "EEE, dd MMM yyyy HH:mm:ss 'GMT'"
            )
            for (pattern in patterns) {
              try {
                found = SimpleDateFormat(pattern, Locale.US).parse(normalized)
                break
              } catch (error: Exception) {
                // Try the next known format.
              }
            }
          }
          // If the date is missing or unparsable, the export uses the current time.
          val parsedDate = found ?: Date()
          // Dates are always written in GMT with English day and month names, for both the
          // separator and the Date header.
          val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
          format.setTimeZone(TimeZone.getTimeZone("GMT"))
          val formattedDate = format.format(parsedDate)
          // Outbound messages go to "Sent" and state "normal" goes to "Inbox"; any other state is
          // written as it stands, or empty if null.
          val folder = if ("outbound" == envelope.direction) "Sent" else if ("normal" == envelope.state) "Inbox" else (if (envelope.state == null) "" else envelope.state)
          builder.append("From ").append(if (envelope.from == null) "" else envelope.from).append(" ").append(formattedDate).append("\n")
          builder.append("From: ").append(MailboxTransfer.safeHeader(envelope.from)).append("\n")
          builder.append("To: ").append(MailboxTransfer.safeHeader(java.lang.String.join(", ", envelope.to))).append("\n")
          builder.append("Subject: ").append(MailboxTransfer.safeHeader(envelope.subject)).append("\n")
          builder.append("Date: ").append(formattedDate).append("\n")
          builder.append("X-Misazo-Folder: ").append(MailboxTransfer.safeHeader(folder)).append("\n\n")
          // Body lines starting with any number of ">" followed by "From " get one more ">", so
          // the import branch can restore them exactly. A null body is written as empty.
          builder.append((if (body == null) "" else body).replace(Regex("(?m)^(>*From )"), ">$1")).append("\n\n")
        }
        activity.writeTextToUri(uri, builder.toString())
        return null
      }
      else -> {
        // The fingerprint stays "unknown" if the key lookup throws, and the backup is still
        // written.
        var fingerprint = "unknown"
        try {
          fingerprint = activity.pgp.keyInfo(activity.session!!.publicKeyBytes()).fingerprint
        } catch (error: Exception) {
          // Keep the backup usable even if fingerprint lookup fails.
        }
        val builder = StringBuilder()
        builder.append("KeyMail encrypted key backup\n")
        builder.append("Address: ").append(activity.session!!.address).append("\n")
        builder.append("Fingerprint: ").append(fingerprint).append("\n")
        builder.append("Private keys below are encrypted with this account's password-derived wrap key.\n\n")
        // Throws if the session, its armored keys or its alias list is null.
        builder.append("===== PUBLIC KEY =====\n").append(activity.session!!.publicKeyArmored!!.trim()).append("\n\n")
        builder.append("===== PRIVATE KEY (password-encrypted) =====\n")
        // The main private key goes through rewrapPrivateKey with the session wrapKey passed as
        // both keys, and each alias key below is handled the same way.
        builder.append(activity.pgp.rewrapPrivateKey(activity.session!!.wrapKey, activity.session!!.wrapKey, activity.session!!.privateKeyArmored!!.toByteArray(StandardCharsets.UTF_8)).trim()).append("\n")
        for (aliasKey in activity.session!!.aliasKeys!!) {
          builder.append("\n===== ALIAS KEY =====\n")
          builder.append("Address: ").append(aliasKey.address).append("\n")
          builder.append("Public key:\n").append(aliasKey.publicKeyArmored.trim()).append("\n")
          builder.append("Private key (password-encrypted):\n")
          builder.append(activity.pgp.rewrapPrivateKey(activity.session!!.wrapKey, activity.session!!.wrapKey, aliasKey.encryptedPrivateKeyArmored.toByteArray(StandardCharsets.UTF_8)).trim()).append("\n")
        }
        activity.writeTextToUri(uri, builder.toString())
        return null
      }
    }
  }
}

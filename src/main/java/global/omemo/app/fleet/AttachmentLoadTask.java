/*
 * Reads the stored messages that carry a file for one conversation, found by account and contact
 * JID, newest first. It turns each row into an Attachment with a guessed MIME type, a file URI and
 * an image-or-file kind. The constructor stores the service and the callback as plain fields, and
 * run() casts them back. It then queries the database, resolves files and calls onMediaLoaded on
 * whatever thread executes run().
 */
package global.omemo.app.fleet;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.interfaces.OnMediaLoaded;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.utils.MimeUtils;
import eu.pelnemex.conversations.xmpp.Jid;

import java.io.File;
import java.util.ArrayList;

public final class AttachmentLoadTask implements Runnable {
    private final ContextWrapper service;
    private final Object activity;
    private final String accountUuid;
    private final Object jid;
    private final int limit;

    public AttachmentLoadTask(XmppConnectionService service, OnMediaLoaded loaded, String accountUuid, Jid jid, int limit) {
        this.service = service;
        this.activity = (XmppActivity) loaded;
        // The callback must be an XmppActivity; any other OnMediaLoaded makes this cast throw
        // ClassCastException.
        this.accountUuid = accountUuid;
        this.jid = jid;
        this.limit = limit;
    }

    @Override
    public final void run() {
        XmppConnectionService service = (XmppConnectionService) this.service;
        Jid jid = (Jid) this.jid;
        DatabaseBackend backend = service.databaseBackend;
        FileBackend fileBackend = service.fileBackend;
        // The subquery accepts the bare JID or any resource form "jid/…". The limit is appended
        // only when positive, so 20 adds " limit 20" and 0 or a negative value returns every row.
        String sql = "select uuid,relativeFilePath from messages where type in (1,2,5) and deleted=0 and relativeFilePath is not null and conversationUuid=(select uuid from conversations where accountUuid=? and (contactJid=? or contactJid like ?)) order by timeSent desc" + (limit > 0 ? " limit " + limit : "");
        // Account and contact values are bound as query arguments.
        Cursor query = backend.getReadableDatabase().rawQueryWithFactory(null, sql, new String[]{accountUuid, jid.toString(), jid + "/%"}, null);
        // Rows are copied out first so the cursor can be closed before any file lookup.
        final ArrayList<DatabaseBackend.FilePath> filesPaths = new ArrayList<>();
        while (query.moveToNext()) {
            filesPaths.add(new DatabaseBackend.FilePath(query.getString(0), query.getString(1)));
        }
        query.close();
        final ArrayList<Attachment> attachments = new ArrayList<>();
        for (DatabaseBackend.FilePath filePath : filesPaths) {
            String path = filePath.path;
            String mime = MimeUtils.guessMimeTypeFromExtension(MimeUtils.extractRelevantExtension(path));
            // A path starting with '/' is used as-is, for example "/storage/a.jpg". A relative,
            // empty or null path goes to the legacy lookup together with the guessed MIME type.
            File file = path != null && !path.isEmpty() && path.charAt(0) == '/'
                    ? new File(path)
                    : FileBackend.getLegacyFileForFilename(fileBackend.mXmppConnectionService, path, mime);
            // Images and videos both get the IMAGE kind; a null or other MIME type gives FILE.
            attachments.add(new Attachment(filePath.uuid, Uri.fromFile(file), mime != null && (Attachment.isImage(mime) || mime.startsWith("video/")) ? Attachment.Type.IMAGE : Attachment.Type.FILE, mime));
        }
        ((OnMediaLoaded) activity).onMediaLoaded(attachments);
    }
}

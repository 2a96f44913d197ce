package eu.pelnemex.conversations.ui.interfaces;

import eu.pelnemex.conversations.ui.util.Attachment;

import java.util.List;

/** Told the files of a chat, the newest first, once they are loaded. */
public interface OnMediaLoaded {
    void onMediaLoaded(List<Attachment> attachments);
}

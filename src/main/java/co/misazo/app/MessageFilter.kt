package co.misazo.app

import java.util.function.Predicate

/** The messages of a folder (kind 1) or carrying a label (kind 2), for MainActivity.filterMessages. */
fun messageFilter(activity: MainActivity, item: Any, kind: Int): Predicate<NativeModels.MessageEnvelope> = when (kind) {
    1 -> Predicate { env -> env.folderId == (item as NativeModels.MailFolder).id && "trash" != env.state && "spam" != env.state }
    else -> Predicate { env -> env.labelIds.contains((item as NativeModels.Label).id) && "trash" != env.state }
}

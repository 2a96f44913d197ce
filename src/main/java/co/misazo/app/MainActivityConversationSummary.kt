package co.misazo.app

/**
 * Running tally per conversation: newest envelope, unread count and total.
 */
class MainActivityConversationSummary {
    var latest: NativeModels.MessageEnvelope? = null
    var unread = 0
    var count = 0
}

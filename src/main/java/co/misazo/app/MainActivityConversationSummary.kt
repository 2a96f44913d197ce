/*
 * Per-conversation tally; reading latest before it is assigned throws.
 */
package co.misazo.app

class MainActivityConversationSummary {
    lateinit var latest: NativeModels.MessageEnvelope
    var unread = 0
    var count = 0
}

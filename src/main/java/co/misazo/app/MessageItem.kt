package co.misazo.app

/** A row of a mailbox list: the envelope of one message. */
typealias MessageItem = NativeModels.MessageEnvelope

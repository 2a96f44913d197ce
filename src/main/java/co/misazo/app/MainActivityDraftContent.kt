/*
 * Mutable set of draft fields; every field stays null until it is filled in.
 */
package co.misazo.app

class MainActivityDraftContent {
    var id: String? = null
    var from: String? = null
    var to: String? = null
    var cc: String? = null
    var bcc: String? = null
    var subject: String? = null
    var body: String? = null
}

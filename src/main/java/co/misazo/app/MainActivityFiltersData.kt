package co.misazo.app

import java.util.ArrayList

/**
 * The rules of the mailbox, with the folders and labels a rule can file mail into.
 */
class MainActivityFiltersData(
    val filters: ArrayList<NativeModels.Filter>,
    val folders: ArrayList<NativeModels.MailFolder>,
    val labels: ArrayList<NativeModels.Label>
)

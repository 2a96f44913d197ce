/*
 * Reads the chosen domain and the trimmed username from the create dialog, dismisses the dialog,
 * and starts mailbox provisioning through runTask.
 */
package co.misazo.app

import android.app.Dialog
import android.widget.EditText
import android.widget.RadioGroup

class ZeroTouchCreateRunnable(
    val activity: MainActivity,
    val domainGroup: RadioGroup,
    val defaultIndex: Int,
    val domains: KeymailZeroTouch.Domains,
    val dialog: Dialog,
    val usernameField: EditText
) : Runnable {
    override fun run() {
        // Domain radio buttons use ids starting at 1000.
        val checkedId = domainGroup.checkedRadioButtonId
        // A checked id of 1002 maps to index 2; an id below 1000, including -1 when nothing is
        // checked, falls back to defaultIndex.
        val chosenIndex = if (checkedId >= 1000) checkedId - 1000 else defaultIndex
        val domainsRef = domains
        // An index outside the domain list, such as 5 when there are 3 domains, also falls back to
        // defaultIndex.
        val bounded = if (chosenIndex in 0 until domainsRef.domains.size) chosenIndex else defaultIndex

        dialog.dismiss()

        val username = usernameField.text.toString().trim()

        val domainValue = domainsRef.domains[bounded] as String

        activity.runTask(
                "Creating your mailbox...",
                ProvisioningTask(activity, username, domainValue, 1),
                MainActivityConsumer(activity, 23),
        )
    }
}

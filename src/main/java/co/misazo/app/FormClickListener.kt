/*
 * Handles clicks for several unrelated forms and picks the form by classId, reading its inputs
 * from five untyped slots and casting each slot to the type that branch expects. Branches 0 to 2
 * check MainActivity form fields and report a problem through setStatus before returning.
 * Otherwise they start a background task through runTask, with a consumer that handles the result.
 * Branch 5 forwards a chosen number row to BuyNumberActivity, and any other classId forwards
 * dialog fields to CryptoActivity. A slot holding the wrong type for the chosen classId throws
 * ClassCastException when clicked.
 */
package co.misazo.app

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import global.omemo.app.miniapps.calls.BuyNumberActivity
import global.omemo.app.miniapps.calls.VoipClient
import global.omemo.app.miniapps.crypto.CryptoActivity

import java.util.Locale

// The last of the five values is stored as the third one.
class FormClickListener(
    private val activity: AppCompatActivity,
    private val first: Any?,
    private val second: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val third: Any?,
    private val classId: Int
) : View.OnClickListener {
    /**
     * Puts checkBox in the third slot and textView in the fourth, so branch 0 reads the check box
     * from third. The spinner parameter is only a View here, and branch 0 casts it to EditText.
     */
    constructor(
        activity: MainActivity,
        text: EditText,
        spinner: View,
        checkBox: CheckBox,
        textView: TextView,
        list: Any?,
        classId: Int
    ) : this(activity, text, spinner, textView, list, checkBox, classId)

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                val act = activity as MainActivity
                val keyText = first as EditText
                val wkdDomainText = second as EditText
                val wkdDiscoverable = third as CheckBox
                val relayText = fourth as EditText
                val fetchRelayText = fifth as EditText
                act.runTask(
                    "Saving settings...",
                    SaveUserSettingsTask(act, keyText.text.toString(), wkdDomainText.text.toString(), wkdDiscoverable.isChecked, relayText.text.toString(), fetchRelayText.text.toString()),
                    MainActivityConsumer(act, 20)
                )
            }
            1 -> {
                val act = activity as MainActivity
                val filterText = first as EditText
                val typeSpinner = second as Spinner
                val targetSpinner = fourth as MainActivityFiltersData
                val folderSpinner = fifth as Spinner
                val labelSpinner = third as Spinner
                // The text is trimmed before the empty check, so text made only of whitespace is
                // rejected.
                val text = filterText.text.trim().toString()
                // The spinner position maps to an action word: 1 is star, 2 trash, 3 folder and 4
                // label, while 0 or any other position means archive.
                val action = when (typeSpinner.selectedItemPosition) {
                    1 -> "star"
                    2 -> "trash"
                    3 -> "folder"
                    4 -> "label"
                    else -> "archive"
                }
                if (text.isNullOrEmpty()) {
                    act.setStatus("Enter text to match.", true)
                    return
                }
                // Only the folder and label actions need a target id, and other actions pass an
                // empty string. The position of the fifth-slot spinner indexes the folders list or
                // the labels list, after a check that stops with a status message when that list
                // is empty.
                val folderId = if ("folder" == action) {
                    if (targetSpinner.folders.isEmpty()) {
                        act.setStatus("Create a folder before adding a folder filter.", true)
                        return
                    }
                    (targetSpinner.folders[folderSpinner.selectedItemPosition] as NativeModels.MailFolder).id
                } else if ("label" == action) {
                    if (targetSpinner.labels.isEmpty()) {
                        act.setStatus("Create a label before adding a label filter.", true)
                        return
                    }
                    (targetSpinner.labels[folderSpinner.selectedItemPosition] as NativeModels.Label).id
                } else ""
                // The third-slot spinner and mode 1 go to the task, and MailTaskDoneConsumer with
                // code 20 handles completion.
                act.runTask(
                    "Creating filter...",
                    FlagsSyncOrFilterTask(act, labelSpinner, text, action, folderId, 1),
                    MailTaskDoneConsumer(act, 20)
                )
            }
            2 -> {
                val act = activity as MainActivity
                val localPartInput = first as EditText
                val domainSpinner = second as Spinner
                val catchAllCheck = third as CheckBox
                val generateKeyCheck = fourth as CheckBox
                val domains = fifth as List<*>
                // The domain and local part are lowercased with Locale.US, so their case never
                // depends on the device locale. A null selection becomes empty and fails the next
                // check.
                val domain = (domainSpinner.selectedItem?.toString() ?: "").trim().lowercase(Locale.US)
                val catchAll = catchAllCheck.isChecked
                val localPart = localPartInput.text.trim().toString().lowercase(Locale.US)
                if (domain.isNullOrEmpty()) {
                    act.setStatus("Choose a domain.", true)
                    return
                }
                // Catch-all needs an entry in the domains list whose domain equals the chosen one
                // and whose canCatchAll is set. Choosing a domain listed with canCatchAll false,
                // for example, stops here.
                if (catchAll && domains.none { item ->
                        val aliasDomain = item as NativeModels.AliasDomain
                        domain == aliasDomain.domain && aliasDomain.canCatchAll
                    }) {
                    act.setStatus("Catch-all is available only for your verified custom domains.", true)
                    return
                }
                // A catch-all alias may have an empty local part, but an ordinary alias may not.
                if (!catchAll && localPart.isNullOrEmpty()) {
                    act.setStatus("Enter an address name.", true)
                    return
                }
                // Catch-all turns off key generation even when the box is ticked, and this flag
                // also picks the progress text.
                val createKey = generateKeyCheck.isChecked && !catchAll
                act.runTask(
                    if (createKey) "Generating alias key..." else "Creating address...",
                    MainActivityCreateAliasTask(act, createKey, localPart, domain, catchAll),
                    MailTaskDoneConsumer(act, 22)
                )
            }
            // The slots are passed to the call in the order first, second, fourth, fifth, third.
            // Any classId not matched here, including 3 and 4, falls through to the CryptoActivity
            // branch.
            5 -> {
                (activity as BuyNumberActivity).onResultRowClicked(first as VoipClient.AvailableNumber, second as String, fourth as String, fifth as String, third as VoipClient.SearchResult)
            }
            else -> {
                (activity as CryptoActivity).onAddConfirmed(first as MaterialAutoCompleteTextView, second as TextInputEditText, fourth as TextInputEditText, fifth as TextInputLayout, third as AlertDialog, v)
            }
        }
    }
}

/*
 * Handles the result of a finished mail task, choosing what to do from the classId fixed at
 * construction and treating the payload as that id expects. Some ids copy a string payload into
 * one of the compose draft fields, some only switch the activity to another screen and ignore the
 * payload, and the rest build a panel from it: two-factor setup, an alias creation form, recovery
 * codes, or the next step of account activation. The payload is cast to the type the chosen branch
 * expects, so pairing a consumer with a task that returns another type fails with a
 * ClassCastException.
 */
package co.misazo.app

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.widget.CheckBox
import android.widget.Toast
import co.misazo.app.provisioning.ProvisioningModels
import co.silento.chat.R
import java.util.ArrayList
import java.util.function.Consumer

internal class MailTaskDoneConsumer(
    private val activity: MainActivity,
    private val classId: Int,
) : Consumer<Any?> {
    /**
     * The draft-field ids 1, 4, 7, 8, 12 and 14 cast to String?, so a null payload is stored as
     * null rather than failing; any classId without a branch, including ids above 23, reaches the
     * final branch and ignores the payload.
     */
    override fun accept(payload: Any?) {
        when (classId) {
            0 -> {
                activity.renderCompose()
            }

            1 -> activity.composeFromDraft = payload as String?
            2 -> activity.showFolders()
            3 -> {
                val setup = payload as NativeModels.TwoFactorSetup
                // Builds the two-factor setup screen: the secret and the otpauth URL are shown as
                // selectable text, the two quiet buttons share one listener class told apart by 0
                // and 1, and the entered code goes to ComposeClickListener with id 8.
                val panel = activity.sectionScreen(
                    "Enable 2FA",
                    "Add this account to your authenticator app, then enter a code.",
                )
                val setupCard = activity.card()
                setupCard.addView(
                    activity.label(
                        activity.getString(R.string.km_authenticator_setup),
                        17,
                        activity.NAVY,
                        1,
                    ),
                )
                setupCard.addView(activity.label(activity.getString(R.string.km_secret), 13, activity.SLATE, 1))
                setupCard.addView(
                    activity.label(setup.secret, 13, activity.NAVY, 0).apply {
                        setTextIsSelectable(true)
                    },
                )
                val copySecret = activity.quietButton("Copy secret").apply {
                    setOnClickListener(
                        MainActivityTwoFactorClickListener(
                            activity,
                            setup,
                            0,
                        ),
                    )
                }
                val copyUrl = activity.quietButton("Open authenticator").apply {
                    setOnClickListener(
                        MainActivityTwoFactorClickListener(
                            activity,
                            setup,
                            1,
                        ),
                    )
                }
                setupCard.addView(
                    activity.row().apply {
                        addView(copySecret)
                        addView(copyUrl)
                    },
                )
                setupCard.addView(
                    activity.label(setup.otpauthUrl, 11, activity.SLATE, 0).apply {
                        setTextIsSelectable(true)
                    },
                )
                panel.addView(setupCard)
                val code = activity.input(
                    android.text.InputType.TYPE_CLASS_NUMBER,
                    "6-digit code",
                )
                panel.addView(code)
                panel.addView(
                    activity.primaryButton(activity.getString(R.string.km_enable_2fa)).apply {
                        setOnClickListener(ComposeClickListener(activity, code, 8))
                    },
                )
                // A fresh empty status label replaces activity.status and is added before
                // setScreen, so later status messages for this screen land in this label.
                activity.status = activity.label("", 14, activity.SLATE, 0)
                panel.addView(activity.status)
                activity.setScreen(panel, false)
            }

            4 -> activity.composePendingToDraft = payload as String?
            5 -> {
                // The element type of this cast is not checked at runtime, so a list of another
                // type fails only when an element is read.
                val domains = payload as List<NativeModels.AliasDomain>
                // This branch appends to the existing content area instead of building a new
                // screen, after clearing the status label.
                activity.status.text = ""
                if (domains.isEmpty()) {
                    activity.content.addView(activity.emptyState("No domains are available for aliases."))
                } else {
                    val createPanel = activity.card()
                    createPanel.addView(
                        activity.label(
                            activity.getString(R.string.km_new_address),
                            17,
                            activity.NAVY,
                            1,
                        ),
                    )
                    val local = activity.input(
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        "new-address",
                    )
                    createPanel.addView(local)
                    // Spinner entries follow the order of domains, and the same list is handed to
                    // the create listener together with the spinner.
                    val domainLabels = domains.map { it.domain }.toTypedArray()
                    val domain = activity.spinner(domainLabels)
                    createPanel.addView(domain)
                    // Catch-all starts unchecked, while the dedicated key box starts checked.
                    val allowCatchAll = CheckBox(activity).apply {
                        text = activity.getString(R.string.km_catch_all_selected_domain)
                        textSize = activity.appTextSizeSp(14)
                        setTextColor(activity.SLATE)
                        buttonTintList =
                            ColorStateList.valueOf(activity.BLUE)
                    }
                    createPanel.addView(allowCatchAll)
                    val createKey = CheckBox(activity).apply {
                        text =
                            activity.getString(R.string.km_generate_dedicated_alias_key)
                        textSize = activity.appTextSizeSp(14)
                        setTextColor(activity.SLATE)
                        isChecked = true
                        buttonTintList =
                            ColorStateList.valueOf(activity.BLUE)
                    }
                    createPanel.addView(createKey)
                    createPanel.addView(
                        activity.label(
                            activity.getString(R.string.km_dedicated_alias_keys_match_account_s),
                            12,
                            activity.SLATE,
                            0,
                        ),
                    )
                    createPanel.addView(
                        activity.primaryButton(activity.getString(R.string.km_create_address))
                            .apply {
                                // The create button passes every input plus the domain list to
                                // FormClickListener with id 2, which reads them when tapped.
                                setOnClickListener(
                                    FormClickListener(
                                        activity,
                                        local,
                                        domain,
                                        allowCatchAll,
                                        createKey,
                                        domains,
                                        2,
                                    ),
                                )
                            },
                    )
                    activity.content.addView(createPanel)
                }
            }

            6 -> activity.showSecurity()
            7 -> activity.composeCcDraft = payload as String?
            8 -> activity.composeBccDraft = payload as String?
            9 -> activity.showScheduled()
            // Ids 10 and 18 both open contacts, as 2 and 13 both open folders and 11 and 20 both
            // open filters, so either id of a pair behaves the same.
            10 -> activity.showContacts()
            11 -> activity.showFilters()
            12 -> activity.composeSubjectDraft = payload as String?
            13 -> activity.showFolders()
            14 -> activity.composeBodyDraft = payload as String?
            15 -> activity.showDrafts()
            16 -> activity.showMailStorageSettings()
            17 -> activity.showLabels()
            18 -> activity.showContacts()
            19 -> {
                val result = payload as ProvisioningModels.ActivationResult
                // Activation results split three ways: an existing account with a passphrase goes
                // to unlock, an existing one without goes to backup-code entry, and any other
                // status, null included, starts key generation on the device, whose result goes to
                // MainActivityConsumer with id 2.
                if ("existing" == result.status) {
                    if (result.hasPassphrase()) {
                        activity.showPassphraseUnlock(result)
                    } else {
                        activity.showBackupCodeEntry(result)
                    }
                } else {
                    activity.runTask(
                        "Generating your keys on this device...",
                        object : MainActivity.ThrowingTask { override fun run(): Any? = activity.provisioner.completeNewAccount(result) },
                        MainActivityConsumer(
                            activity,
                            2,
                        ),
                    )
                }
            }

            20 -> {
                activity.showFilters()
            }

            21 -> {
                val setup = payload as NativeModels.TwoFactorEnableResponse
                val codes = setup.recoveryCodes
                val panel = activity.sectionScreen(
                    "Recovery codes",
                    "Save these now. They are shown once.",
                )
                val codesCard = activity.card()
                codesCard.addView(
                    activity.label(
                        activity.getString(R.string.km_one_time_recovery_codes),
                        17,
                        activity.NAVY,
                        1,
                    ),
                )
                // The codes are joined with newlines and no trailing newline, so [a, b, c] becomes
                // three lines; the same text is both displayed and given to the copy listener with
                // id 5, so the copied text matches what is shown.
                val joinedCodes = StringBuilder()
                for ((index, code) in codes.withIndex()) {
                    if (index > 0) {
                        joinedCodes.append('\n')
                    }
                    joinedCodes.append(code)
                }
                val text = joinedCodes.toString()
                codesCard.addView(
                    activity.label(text, 14, activity.NAVY, 0).apply {
                        // Monospace lines every code up column by column.
                        setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
                        setTextIsSelectable(true)
                    },
                )
                val copy = activity.quietButton("Copy codes").apply {
                    setOnClickListener(
                        ValueClickListener(
                            activity,
                            text,
                            5,
                        ),
                    )
                }
                codesCard.addView(copy)
                panel.addView(codesCard)
                panel.addView(
                    activity.primaryButton(activity.getString(R.string.km_done)).apply {
                        setOnClickListener(MainActivityClickListener(activity, 10))
                    },
                )
                activity.setScreen(panel, false)
            }

            22 -> {
                val createResult = payload as MainActivityCreateAliasResult
                val key = createResult.key
                // A created alias may come without a key; when one is present it is appended to
                // the session's alias key list before showAddresses redraws, and that list must be
                // an ArrayList for the cast to succeed.
                if (key != null) {
                    (activity.session!!.aliasKeys as ArrayList<NativeModels.AliasKey>).add(key)
                }
                Toast.makeText(activity, activity.getString(R.string.km_address_created), Toast.LENGTH_SHORT).show()
                activity.showAddresses()
            }

            23 -> {
                val newKey = payload as ByteArray?
                if (newKey == null) {
                    activity.setStatus(
                        "The shared app password could not authorize this change. Use your recovery code.",
                        true,
                    )
                } else {
                    activity.showUniqueAppLockChange(newKey)
                }
            }

            else -> activity.setStatus("Attachment saved.", false)
        }
    }
}

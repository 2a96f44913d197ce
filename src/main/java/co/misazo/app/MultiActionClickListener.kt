package co.misazo.app

import android.view.View
import android.widget.EditText

import com.google.common.collect.ImmutableSet
import com.google.common.collect.Maps

import eu.pelnemex.conversations.entities.Reaction
import eu.pelnemex.conversations.ui.ReactionMatchPredicate

import java.util.function.Consumer

import okhttp3.Request

class MultiActionClickListener(
	private val _1: Any?,
	private val _2: Any?,
	private val _3: Any?,
	private val _4: Boolean,
	private val classId: Int,
): View.OnClickListener
{
	// This is the reaction form: the first argument goes to _4, the consumer to _1, and classId is
	// 2.
	constructor(add: Boolean, onNewReactions: Consumer<*>, aggregatedReaction: Reaction.Aggregated, emoji: String):
		this(onNewReactions, aggregatedReaction, emoji, add, 2)

	override fun onClick(v: View?)
	{
		when (classId)
		{
			0 ->
			{
				with(_1 as MainActivity)
				{
					val newPassword = (_2 as EditText).text.toString(); val rptPassword = (_3 as EditText).text.toString()
                    // The rules apply in order: non-empty, at least 10 characters, then at least
                    // one letter and one non-letter. "abcdefghij" fails the last rule;
                    // "abcdefghi1" passes.
                    val failure =
                        when {
                            newPassword.isEmpty() -> "Enter a passphrase."
							newPassword.length < 10 ->
                            "Use at least 10 characters."
                            !(newPassword.any { it.isLetter() } &&
								newPassword.any { !it.isLetter() }) ->
								"Mix letters with numbers or symbols."
                            else -> null
                        }
					// Strength is checked before the repeat, so a weak passphrase reports its rule
					// even if the fields differ.
					if (failure != null)
					{
						setStatus(failure, true)
					}
					else if (newPassword != rptPassword)
					{
						setStatus("The passphrases don't match.", true)
					}
					else
					{
						// _3 is the repeat field.
						hideKeyboard(_3 as EditText)
						val current: Request? = session
						val token = if (current == null) "" else current.method as String
						runModalTask(
							"Setting passphrase",
							"Sealing your key with the passphrase...",
							"Passphrase not set",
							"Back",
							LocalMailStoreCallback(1, this),
							PassphraseTask(this, newPassword, 2),
							PassphraseSaveTask(this, token,
								_4, 1))
					}
				}
			}

			1 ->
			{
				with (_1 as MainActivity)
				{
					// _4 sets the task text to removing when true and adding when false; the same
					// flag goes to the task and its result handler.
					runTask(
						if (_4) "Removing label..." else "Adding label...",
						LabelTask(this,
							_2 as NativeModels.MessageEnvelope,
							_4, _3 as NativeModels.Label),
						LabelResultHandler(this, _4,
							_2 as NativeModels.MessageEnvelope, _3 as NativeModels.Label))
				}
			}

			else ->
			{
				// The cast is unchecked; the consumer must accept an ImmutableSet of String.
				@Suppress("UNCHECKED_CAST")
				val onNewReactions = _1 as Consumer<Any?>
				val aggregatedReaction = (_2 as Reaction.Aggregated).ourReactions
				val emoji = _3 as String

				// When _4 is true, the new set is the filtered ourReactions. Otherwise it is
				// ourReactions plus emoji, and the set drops a duplicate.
				if (_4)
				{
					onNewReactions.accept(ImmutableSet.copyOf(Maps.filter_2(aggregatedReaction, ReactionMatchPredicate(emoji, 0))))
				}
				else
				{
					val builder: ImmutableSet.Builder<String> = ImmutableSet.Builder()
					builder.addAll(aggregatedReaction)
					builder.add(emoji)
					onNewReactions.accept(builder.build())
				}
			}
		}
	}
}

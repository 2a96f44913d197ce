/*
 * A long press on a row enters selection mode with that row chosen. The id goes to the draft set
 * when classId is 0 and to the message set otherwise. The row is then highlighted, and the mailbox
 * header is swapped for a selection header.
 */
package co.misazo.app

import android.view.View
import android.widget.LinearLayout

class SelectRowLongClickListener(
	private val activity: MainActivity,
	private val id: String,
	private val row: LinearLayout,
	private val classId: Int
): View.OnLongClickListener
{
	override fun onLongClick(view: View?): Boolean
	{
		when (classId)
		{
			0 ->
			{
				return enterSelection(id, activity.selectedDraftIds)
			}

			else ->
			{
				return enterSelection(id, activity.selectedIds)
			}
		}
	}

	// long-press starts selection
	private fun enterSelection(id: String, set: MutableSet<String>): Boolean
	{
		// Already selecting: nothing changes, but true still consumes the long press.
		if (activity.selectionMode)
		{
			return true
		}
		activity.selectionMode = true
		set.add(id)
		activity.highlightedRows[id] = row
		row.setBackgroundColor(activity.selectionHl())
		activity.mailboxHeaderSlot?.let { host ->
			host.removeAllViews()
			host.addView(activity.buildSelectionHeader(activity.currentMailbox))
		}
		return true
	}
}

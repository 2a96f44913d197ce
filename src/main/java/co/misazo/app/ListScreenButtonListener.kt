package co.misazo.app

import android.view.View

/** Opens a list screen from a button: 3 the labels, 4 importing a contact's key, 7 the folders. */
class ListScreenButtonListener(private val activity: MainActivity, private val classId: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            3 -> activity.showLabels()
            4 -> activity.showImportContactKey()
            else -> activity.showFolders()
        }
    }
}

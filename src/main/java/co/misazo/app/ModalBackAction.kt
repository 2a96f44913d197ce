package co.misazo.app

/**
 * The way back from a failed modal task: 0 closes the operation dialog and stays where the user
 * is; 1 closes it and goes back to the security screen the settings flows started from.
 */
class ModalBackAction(private val classId: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.dismissOperationDialog()
        if (classId == 1) activity.showSecurity()
    }
}

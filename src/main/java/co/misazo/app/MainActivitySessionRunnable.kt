/*
 * Applies a provisioning result on the activity. A non-null session is converted into the
 * activity's session, its token goes to the API client and the default mailbox is shown. A null
 * session shows activation instead; both classId branches behave the same.
 */
package co.misazo.app

import co.misazo.app.provisioning.ProvisioningModels.Session

class MainActivitySessionRunnable(
  val activity: MainActivity,
  val session: Session?,
  val classId: Int
) : Runnable {

  override fun run() {
    when (classId) {
      0 -> {
        if (session != null) {
          activity.session = activity.sessionFromProvisioning(session)
          activity.api.setToken(activity.session!!.token)
          activity.showDefaultMailbox()
        } else {
          activity.showActivation()
        }
      }
      else -> {
        if (session == null) {
          activity.showActivation()
        } else {
          activity.session = activity.sessionFromProvisioning(session)
          activity.api.setToken(activity.session!!.token)
          activity.showDefaultMailbox()
        }
      }
    }
  }
}

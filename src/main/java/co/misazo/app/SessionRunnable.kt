package co.misazo.app

import android.os.Handler
import co.misazo.app.provisioning.ProvisioningModels

class SessionRunnable(
	private val activity: MainActivity,
	private val socket: Provisioner?,
	private val classId: Int,
)
	: Runnable
{
	override fun run()
	{
		when(classId)
		{
			/**
			 * resume the session off the main thread and hand the result
			 * back; a stored session is re-validated in the background
			 */
			0 ->
			{
				// This runs off the main thread; results reach the activity only through posts to
				// main.
				val main: Handler = activity.main
				val client = socket
				var session: ProvisioningModels.Session? = null
				if (client == null)
				{
					// A failed resume is swallowed and reported as a null session.
					try
					{
						session = activity.provisioner.resume()
					}
					catch (e: Exception)
					{
					}
					// Tag 0 marks the result of the path without a client; the stored-session path
					// posts tag 1.
					main.post(MainActivitySessionRunnable(activity, session, 0))
				}
				else
				{
					val store = client.sink
					try
					{
						if (store.hasCredentials())
						{
							session = client.storedSession(store.token())
						}
					}
					catch (e: Exception)
					{
					}
					main.post(MainActivitySessionRunnable(activity, session, 1))
					// Revalidation starts only after the stored session is posted, so the network
					// check never delays the UI.
					if (session != null) {
						Thread(SessionRunnable(activity, client, 1),
							"keymail-revalidate").start()
					}
				}
			}

			/**
			 * re-validate the stored session; only an invalid answer or a
			 * 401/403 from the server counts as unauthorized
			 */
			else ->
			{
				var unauthorized = false
				// This branch requires a non-null socket; branch 0 starts it only with the client
				// it already checked.
				val client = socket!!
				val store = client.sink
				if (store.hasCredentials())
				{
					try
					{
						// Both timeouts are 8000 ms, and a missing "valid" field counts as
						// invalid.
						unauthorized = !client.http("GET", "/provision/session",
							store.token(), null, 8000, 8000)
							.optBoolean("valid", false)
					}
					catch (e: ApiClient.ApiException)
					{
						// 401/403 means revoked or expired
						val statusCode = e.statusCode
						if (statusCode == 401 || statusCode == 403)
						{
							unauthorized = true
						}
					}
					catch (e: Exception)
					{
						// a network error keeps the session
					}
				}
				// Without stored credentials, unauthorized stays false and nothing is posted.
				if (unauthorized)
				{
					activity.main.post(MailNavigationActions(activity, 24))
				}
			}
		}
	}
}

/*
 * Runs one of two blocking crash-report jobs, chosen by which constructor built the object. The
 * (stack, app) order passes the stack to SecureKdf.postCrash and deletes the saved crash and step
 * files only on success. The (app, stack) order posts the stack with device details as JSON to the
 * base URL that PolicyManager gives, authenticated with its device token.
 */
package co.misazo.app

import android.content.Context
import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.utils.ExceptionHelper
import global.omemo.app.policy.PolicyManager
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Crash-report work run off the UI thread: either hands the report to
 * [SecureKdf.postCrash] or uploads it directly to the policy server.
 */
class CrashReportUpload : Runnable {
    /**
     * classId is fixed by the order of the constructor parameters: 0 for (stack, app) and 1 for
     * (app, stack).
     */
    val classId: Int
    val app: Context
    val stack: String

    constructor(app: Context, stack: String) {
        classId = 1
        this.app = app
        this.stack = stack
    }

    constructor(stack: String, app: Context) {
        classId = 0
        this.stack = stack
        this.app = app
    }

    override fun run() {
        when (classId) {
            0 -> {
                // The local crash files are removed only once postCrash accepted the report.
                if (SecureKdf.postCrash(stack)) {
                    File(app.filesDir, "last_crash.txt").delete()
                    File(app.filesDir, "last_step.txt").delete()
                }
            }
            else -> {
                val base: String?
                val token: String?
                try {
                    // PolicyManager is built and queried through reflection. Any reflective
                    // failure, including an exception thrown inside the constructor or getters, is
                    // logged and the upload is abandoned.
                    val pm = PolicyManager::class.java
                        .getConstructor(Context::class.java).newInstance(app)
                    base = PolicyManager::class.java.getMethod("getBaseUrl").invoke(pm) as String?
                    token = PolicyManager::class.java.getMethod("getDeviceToken").invoke(pm) as String?
                } catch (e: ReflectiveOperationException) {
                    android.util.Log.w(Config.LOGTAG, "crash upload: PolicyManager unavailable", e)
                    return
                }
                if (base.isNullOrEmpty() || token.isNullOrEmpty()) {
                    // Not activated — no server or token to report to yet.
                    android.util.Log.d(Config.LOGTAG, "crash upload: device not activated, skipping")
                    return
                }
                // A JSONException while building the body drops the report without logging.
                val body = try {
                    JSONObject().apply {
                        put("stackTrace", stack)
                        put("appVersionName", "2.27.38+free")
                        put("appVersionCode", 4271900)
                        put("androidRelease", android.os.Build.VERSION.RELEASE)
                        put("androidSdkInt", android.os.Build.VERSION.SDK_INT)
                        put("deviceModel", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
                    }.toString()
                } catch (e: JSONException) {
                    return
                }
                // The device token goes in a bearer Authorization header on a POST to the
                // crash-report path under the base URL.
                val request = Request.Builder()
                    .url("$base/api/v1/crash-reports")
                    .header("Authorization", "Bearer $token")
                    .method("POST", body.toRequestBody(ExceptionHelper.JSON))
                    .build()
                try {
                    // execute blocks until the server replies, and use closes the response.
                    // Non-2xx codes and IOExceptions are only logged, and nothing is retried.
                    ExceptionHelper.CLIENT.newCall(request).execute().use { resp ->
                        if (resp.isSuccessful) {
                            android.util.Log.d(Config.LOGTAG, "crash report uploaded ok (HTTP ${resp.code})")
                        } else {
                            android.util.Log.w(Config.LOGTAG, "crash report upload failed HTTP ${resp.code}")
                        }
                    }
                } catch (e: IOException) {
                    android.util.Log.w(Config.LOGTAG, "crash report upload network error", e)
                }
            }
        }
    }
}

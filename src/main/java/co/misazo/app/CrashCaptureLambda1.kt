/*
 * Runs one small task chosen by an integer tag, acting on the object stored in target. Each branch
 * casts target to the type that branch needs. If classId and target do not match, the cast throws
 * ClassCastException before that branch does any work. Most branches just forward to a single
 * call. Larger ones step spring animations by one frame, load emoji font metadata, drive a service
 * lifecycle, read DNS replies off a socket, or top up Kyber pre-keys. The only shared state is the
 * two constructor fields, so the same instance can be run again with the same effect.
 */
package co.misazo.app

import android.app.Dialog
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.core.graphics.TypefaceCompat
import androidx.core.location.LocationManagerCompat
import androidx.dynamicanimation.animation.AnimationHandler
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.emoji2.emojipicker.EmojiView
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.javascriptengine.JavaScriptSandbox
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.profileinstaller.`ProfileInstallerInitializer$Choreographer16Impl$$ExternalSyntheticLambda0`
import androidx.room.RoomLambdaTrackingLiveData
import androidx.room.`RoomTrackingLiveData$onActive$1`
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Transition
import androidx.transition.`Transition$SeekController$$ExternalSyntheticLambda0`
import androidx.transition.TransitionSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.google.common.base.Throwables
import com.google.common.util.concurrent.AbstractExecutionThreadService
import com.google.common.util.concurrent.`AbstractExecutionThreadService$1`
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.camera.`AutoFocusManager$2`
import de.gultsch.minidns.DNSSocket
import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.crypto.axolotl.AxolotlService
import eu.pelnemex.conversations.persistance.FileBackend
import eu.pelnemex.conversations.services.AttachFileToConversationRunnable
import java.io.EOFException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Cache
import okhttp3.ConnectionPool
import okio.internal.DefaultSocket
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsname.InvalidDnsNameException

/**
 * Runnable that performs one of several small tasks, selected by [classId],
 * on the object passed as [target].
 */
class CrashCaptureLambda1(
    val classId: Int,
    val target: Any?,
) : Runnable {
    /**
     * A classId that no numbered branch matches, including a negative one, falls through to the
     * final branch, which treats target as a file attachment.
     */
    override fun run() {
        when (classId) {
            // The Boolean that postCrash returns is ignored here, whereas CrashReportUpload
            // deletes its saved crash files only when it is true.
            0 -> SecureKdf.postCrash(target as String)
            1 -> {
                val impl = target as ComponentActivity.ReportFullyDrawnExecutorImpl
                val currentRunnable = impl.currentRunnable
                // The pending runnable runs at most once, because the field is cleared after it
                // runs; running this task again with the same impl does nothing.
                if (currentRunnable != null) {
                    currentRunnable.run()
                    impl.currentRunnable = null
                }
            }
            2 -> ComponentDialog.`$r8$lambda$qrzmfDOyDuplJFtpJLozn3P9EZI`(target as ComponentDialog)
            3 -> {
                val listener = target as LocationManagerCompat.CancellableLocationListener
                // The timeout runnable reference is dropped before the listener gets a null
                // Location, so no timeout is still recorded while the listener handles it.
                listener.mTimeoutRunnable = null
                listener.onLocationChanged(null as Location?)
            }
            4 -> {
                // This is one frame of the animation loop: every registered spring animation is
                // advanced, then another frame is requested if any remain.
                val handler = (target as AnimationHandler).mCallbackDispatcher.versions as AnimationHandler
                val frameTime = SystemClock.uptimeMillis()
                val callbacks = handler.mAnimationCallbacks
                // There are two clock reads. frameTime becomes each animation's frame timestamp,
                // and currentTime is used only to decide whether a start delay has passed.
                val currentTime = SystemClock.uptimeMillis()
                var index = 0
                // The loop goes by index over the live list. Finished animations are set to null
                // rather than removed, so indices stay valid, and the nulls are compacted after
                // the loop.
                while (index < callbacks.size) {
                    val animation = callbacks[index] as SpringAnimation?
                    index++
                    if (animation == null) {
                        continue
                    }
                    val delayedStartTimes = handler.mDelayedCallbackStartTime
                    val delayedStart = delayedStartTimes.get(animation) as Long?
                    if (delayedStart != null) {
                        // Still waiting for its start delay to pass.
                        if (delayedStart >= currentTime) {
                            continue
                        }
                        // Once its delay has passed, the entry is removed so that later frames
                        // skip this lookup for the animation.
                        delayedStartTimes.remove(animation)
                    }
                    val lastFrameTime = animation.mLastFrameTime
                    // A zero mLastFrameTime marks the first frame. The time is recorded and the
                    // current value pushed out without stepping the spring, so deltaT is never
                    // measured from time zero.
                    if (lastFrameTime == 0L) {
                        animation.mLastFrameTime = frameTime
                        animation.setPropertyValue(animation.mValue)
                    } else {
                        animation.mLastFrameTime = frameTime
                        val durationScale = SpringAnimation.getAnimationHandler().mDurationScale
                        // With a duration scale of 0, deltaT is the maximum Int in milliseconds,
                        // one very large step. Otherwise elapsed time is divided by the scale; for
                        // example, 16 ms at scale 0.5 gives a deltaT of 32 ms.
                        val deltaT = if (durationScale == 0.0f) {
                            2147483647L
                        } else {
                            ((frameTime - lastFrameTime) / durationScale).toLong()
                        }
                        // An end request skips the physics. A pending position is taken first,
                        // then the value jumps to the final position, velocity is zeroed and the
                        // frame counts as finished.
                        val endRequested = animation.mEndRequested
                        val pendingPosition = animation.mPendingPosition
                        val finished: Boolean
                        if (endRequested) {
                            // Float.MAX_VALUE means no pending position is set. It is written back
                            // each time a pending position is used, so the position is applied
                            // only once.
                            if (pendingPosition != Float.MAX_VALUE) {
                                animation.mSpring.mFinalPosition = pendingPosition.toDouble()
                                animation.mPendingPosition = Float.MAX_VALUE
                            }
                            animation.mValue = animation.mSpring.mFinalPosition.toFloat()
                            animation.mVelocity = 0.0f
                            animation.mEndRequested = false
                            finished = true
                        } else {
                            val spring = animation.mSpring
                            val value = animation.mValue
                            val velocity = animation.mVelocity
                            if (pendingPosition != Float.MAX_VALUE) {
                                // Advance half the frame towards the old target, then half towards the new one.
                                val halfDeltaT = deltaT / 2L
                                // Integer division drops an odd millisecond; for example, a deltaT
                                // of 33 gives two 16 ms halves.
                                val state = spring.updateValues(value.toDouble(), velocity.toDouble(), halfDeltaT)
                                val newSpring = animation.mSpring
                                // The second half uses the same spring object with its final
                                // position replaced, so the pending position stays as the spring's
                                // target after this frame.
                                newSpring.mFinalPosition = animation.mPendingPosition.toDouble()
                                animation.mPendingPosition = Float.MAX_VALUE
                                val newState = newSpring.updateValues(
                                    state.mValue.toDouble(),
                                    state.mVelocity.toDouble(),
                                    halfDeltaT,
                                )
                                animation.mValue = newState.mValue
                                animation.mVelocity = newState.mVelocity
                            } else {
                                val state = spring.updateValues(value.toDouble(), velocity.toDouble(), deltaT)
                                animation.mValue = state.mValue
                                animation.mVelocity = state.mVelocity
                            }
                            // The value is clamped into mMinValue..mMaxValue before the rest test,
                            // so that test sees the clamped value.
                            animation.mValue = Math.max(animation.mValue, animation.mMinValue)
                            animation.mValue = Math.min(animation.mValue, animation.mMaxValue)
                            val clampedValue = animation.mValue
                            val clampedVelocity = animation.mVelocity
                            val currentSpring = animation.mSpring
                            // The animation is at rest only when both speed and distance to the
                            // target are under their thresholds, and then the value snaps exactly
                            // to the target. For example, with a velocity threshold of 0.5 and a
                            // value threshold of 0.01, velocity 0.2 at distance 0.005 finishes,
                            // while velocity 0.6 keeps running.
                            if (!(Math.abs(clampedVelocity) < currentSpring.mVelocityThreshold) ||
                                !(Math.abs(clampedValue - currentSpring.mFinalPosition.toFloat()) < currentSpring.mValueThreshold)
                            ) {
                                finished = false
                            } else {
                                animation.mValue = animation.mSpring.mFinalPosition.toFloat()
                                animation.mVelocity = 0.0f
                                finished = true
                            }
                        }
                        // The end-request path and the snap to the final position skip the earlier
                        // clamp, so bounds are enforced here for every path before the value is
                        // written.
                        animation.mValue = Math.min(animation.mValue, animation.mMaxValue)
                        animation.mValue = Math.max(animation.mValue, animation.mMinValue)
                        // The property is written on every stepped frame, whether or not the
                        // animation finished.
                        animation.setPropertyValue(animation.mValue)
                        if (finished) {
                            val endListeners = animation.mEndListeners
                            // Finishing unregisters the animation from the global handler by
                            // nulling its slot and marking the list dirty, the same deferred
                            // removal the outer loop relies on.
                            animation.mRunning = false
                            val animationHandler = SpringAnimation.getAnimationHandler()
                            animationHandler.mDelayedCallbackStartTime.remove(animation)
                            val handlerCallbacks = animationHandler.mAnimationCallbacks
                            val callbackIndex = handlerCallbacks.indexOf(animation)
                            if (callbackIndex >= 0) {
                                handlerCallbacks.set(callbackIndex, null)
                                animationHandler.mListDirty = true
                            }
                            // Resetting mLastFrameTime to zero makes a restarted animation take
                            // the first-frame path again.
                            animation.mLastFrameTime = 0L
                            animation.mStartValueIsSet = false
                            var listenerIndex = 0
                            // End listeners are walked by index and null entries are skipped; each
                            // non-null one is handled as a seek controller of a transition set.
                            while (listenerIndex < endListeners.size) {
                                if (endListeners[listenerIndex] != null) {
                                    val endListener =
                                        endListeners[listenerIndex] as `Transition$SeekController$$ExternalSyntheticLambda0`
                                    val endValue = animation.mValue
                                    val controller = endListener.`f$0`
                                    val notification = Transition.TransitionNotification.ON_END
                                    val transitionSet: TransitionSet = controller.`this$0`
                                    // If the end value is below 1.0, the set's play time is moved
                                    // from the controller's current time to -1 and then to the
                                    // total duration. After that, the reset runnable runs, the
                                    // animators are cleared and the end notice goes to the clone
                                    // parent. At 1.0 or above, the set itself is notified.
                                    if (endValue < 1.0f) {
                                        val totalDuration = transitionSet.mTotalDuration
                                        val firstTransition = transitionSet.getTransitionAt(0)
                                        val cloneParent = firstTransition.mCloneParent
                                        // The clone parent is detached before the play-time
                                        // changes and notified only after them, using the
                                        // reference saved just above.
                                        firstTransition.mCloneParent = null
                                        transitionSet.setCurrentPlayTimeMillis(-1L, controller.mCurrentPlayTime)
                                        transitionSet.setCurrentPlayTimeMillis(totalDuration, -1L)
                                        controller.mCurrentPlayTime = totalDuration
                                        val resetToStartState = controller.mResetToStartState
                                        if (resetToStartState != null) {
                                            resetToStartState.run()
                                        }
                                        transitionSet.mAnimators.clear()
                                        if (cloneParent != null) {
                                            cloneParent.notifyFromTransition(cloneParent, notification, true)
                                        }
                                    } else {
                                        transitionSet.notifyFromTransition(transitionSet, notification, false)
                                    }
                                }
                                listenerIndex++
                            }
                            // Nulls are removed back to front so that removeAt never shifts an
                            // entry that has not been checked yet.
                            for (i in endListeners.size - 1 downTo 0) {
                                if (endListeners[i] == null) {
                                    endListeners.removeAt(i)
                                }
                            }
                        }
                    }
                }
                // Compaction happens once, after all callbacks have run, because removing entries
                // inside the index loop would skip the entry after each removal.
                if (handler.mListDirty) {
                    for (i in callbacks.size - 1 downTo 0) {
                        if (callbacks[i] == null) {
                            callbacks.removeAt(i)
                        }
                    }
                    // On API 33 and above, the duration-scale listener is unregistered once no
                    // animations remain.
                    if (callbacks.size == 0 && Build.VERSION.SDK_INT >= 33) {
                        handler.mDurationScaleChangeListener.unregister()
                    }
                    handler.mListDirty = false
                }
                // Another frame callback is posted only while callbacks remain, so an empty list
                // ends this frame loop.
                if (callbacks.size > 0) {
                    val scheduler = handler.mScheduler
                    val frameRunnable = handler.mRunnable
                    (scheduler.prefs as Choreographer).postFrameCallback(
                        `ProfileInstallerInitializer$Choreographer16Impl$$ExternalSyntheticLambda0`(frameRunnable, 1),
                    )
                }
            }
            5 -> (target as EmojiView).sendAccessibilityEvent(128)
            // This branch runs on the executor and only reports completion to the stored init
            // callback.
            6 -> (target as EmojiCompat.InitWithExecutor).mInitCallback.onInitialized()
            7 -> {
                val loader = target as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                // If no callback is registered, the font is not fetched at all and run returns.
                synchronized(loader.mLock) {
                    if (loader.mCallback == null) {
                        return
                    }
                }
                try {
                    val info = loader.retrieveFontInfo()
                    val resultCode = info.mResultCode
                    if (resultCode == 2) {
                        synchronized(loader.mLock) {}
                    }
                    // Any nonzero result code goes to the catch below. For example, code 1 becomes
                    // "fetchFonts result is not OK. (1)" and is passed to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // The trace section is closed in finally, so it ends even when the file cannot
                    // be opened and the exception propagates.
                    val metadata = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceCompat.sTypefaceCompatImpl.createFromFontInfo(
                            loader.mContext,
                            arrayOf(info),
                            0,
                        )
                        val buffer = Cache.Companion.mmap(loader.mContext, info.mUri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        DefaultSocket.create(typeface, buffer)
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock after the slow load, and a null
                    // callback drops the result.
                    synchronized(loader.mLock) {
                        val callback = loader.mCallback
                        if (callback != null) {
                            callback.onLoaded(metadata)
                        }
                    }
                    loader.cleanUp()
                } catch (e: Throwable) {
                    synchronized(loader.mLock) {
                        val callback = loader.mCallback
                        if (callback != null) {
                            callback.onFailed(e)
                        }
                    }
                    loader.cleanUp()
                }
            }
            8 -> (target as JavaScriptSandbox).killImmediatelyOnThread()
            9 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when no activity is resumed, and stop only when none is
                // started and pause has already been sent, so stop never comes before pause. For
                // example, with resumed 0 and started 1, only ON_PAUSE is sent.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            10 -> {
                val liveData = target as RoomLambdaTrackingLiveData
                // compareAndSet succeeds only when invalid goes from false to true, so repeated
                // invalidations before a refresh clears it launch nothing new. With no active
                // observers, the flag is still set but nothing is launched.
                val active = liveData.mActiveCount > 0
                if (liveData.invalid.compareAndSet(false, true) && active) {
                    // Refresh on the database's coroutine scope while the data is observed.
                    @Suppress("UNCHECKED_CAST")
                    val refresh = `RoomTrackingLiveData$onActive$1`(liveData, null, 1) as suspend CoroutineScope.() -> Unit
                    liveData.database.getCoroutineScope().launch(liveData.launchContext, block = refresh)
                }
            }
            11 -> (target as SwipeRefreshLayout).`reset$1`()
            12 -> {
                // A null job is tolerated, and cancel is called without a cause.
                val job = target as Job?
                if (job != null) {
                    job.cancel(null)
                }
            }
            // Fades the layout in and slides it back to its resting position over 180 ms, slowing
            // toward the end.
            13 -> (target as LinearLayout).animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180L)
                .setInterpolator(
                    DecelerateInterpolator(),
                ).start()
            // This is the same entrance as the branch above, for a generic ViewGroup, lasting 190
            // ms.
            14 -> (target as ViewGroup).animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(190L)
                .setInterpolator(
                    DecelerateInterpolator(),
                ).start()
            15 -> (target as Dialog).dismiss()
            16 ->
                (
                    target as ImageButton
                ).tag = false
            17 -> {
                val scrollView = target as ScrollView
                // Scrolls toward the bottom by the first child's height; a ScrollView with no
                // child is left alone.
                if (scrollView.childCount > 0) {
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
                }
            }

            18 -> (target as Switch).setChecked(false)
            19 -> MaterialButton.`$r8$lambda$sTDU5mTMH_dVAgylGXPenYNnUDs`(target as MaterialButton)
            20 -> (target as CarouselLayoutManager).requestLayout()
            21 -> {
                val cipher = target as PaddedBufferedBlockCipher
                cipher.forEncryption = false
                val orig = cipher.cipher as SideSheetBehavior<*>
                val viewDragHelper = orig.viewDragHelper
                if (viewDragHelper != null && viewDragHelper.continueSettling()) {
                    cipher.continueSettlingToState(cipher.bufOff)
                } else if (orig.state == 2) {
                    orig.setStateInternal(cipher.bufOff)
                }
            }
            22 -> (target as ClearTextEndIconDelegate).animateIcon(true)
            23 -> {
                val delegate = target as DropdownMenuEndIconDelegate
                // The end icon's checked state follows whether the dropdown popup is showing, and
                // dropdownPopupDirty takes the same value.
                val isOpen = delegate.autoCompleteTextView.isPopupShowing()
                delegate.setEndIconChecked(isOpen)
                delegate.dropdownPopupDirty = isOpen
            }
            24 -> {
                val serviceDelegate = target as `AbstractExecutionThreadService$1`
                val service = serviceDelegate.`this$0` as AbstractExecutionThreadService
                // The order is startUp, notifyStarted, then run only if the state is still
                // running, then shutDown and notifyStopped.
                try {
                    service.startUp()
                    serviceDelegate.notifyStarted()
                    if (serviceDelegate.isRunning()) {
                        try {
                            service.run()
                        } catch (e: Throwable) {
                            Futures.restoreInterruptIfIsInterruptedException(e)
                            try {
                                service.shutDown()
                            } catch (e1: Exception) {
                                Futures.restoreInterruptIfIsInterruptedException(e1)
                                e.addSuppressed(e1)
                            }
                            serviceDelegate.notifyFailed(e)
                            return
                        }
                    }
                    service.shutDown()
                    serviceDelegate.notifyStopped()
                } catch (e: Throwable) {
                    Futures.restoreInterruptIfIsInterruptedException(e)
                    serviceDelegate.notifyFailed(e)
                }
            }
            25 -> CameraPreview.`_access$600`((target as ConnectionPool).delegate as BarcodeView)
            26 -> {
                val manager = (target as `AutoFocusManager$2`).`this$0`
                manager.focusing = false
                manager.autoFocusAgainLater()
            }
            27 -> {
                val socket = target as DNSSocket
                // Reads DNS-over-TCP messages, each prefixed by a two-byte unsigned length, until
                // the socket disconnects. Each message completes the in-flight future with the
                // same id.
                try {
                    while (socket.socket.isConnected()) {
                        val dis = socket.dataInputStream
                        val length = dis.readUnsignedShort()

                        var offset = 0
                        val data = ByteArray(length)
                        // read can return fewer bytes than requested, so it loops until the frame
                        // is full. For example, a length of 300 may arrive as 200 and then 100; a
                        // -1 partway through becomes EOFException.
                        while (offset < length) {
                            val count = dis.read(data, offset, length - offset)
                            if (count < 0) {
                                throw EOFException()
                            }
                            offset += count
                        }
                        var response: DnsMessage
                        // Parse errors are rewrapped as IOException, so a malformed message ends
                        // the connection just as a broken stream does.
                        try {
                            response = DnsMessage(data)
                        } catch (e: InvalidDnsNameException.LabelTooLongException) {
                            throw IOException(Throwables.getRootCause(e))
                        } catch (e: IllegalArgumentException) {
                            throw IOException(Throwables.getRootCause(e))
                        }

                        val future: SettableFuture<DnsMessage?>?
                        synchronized(socket.inFlightQueries) {
                            // Responses are matched by message id under the queue lock; a response
                            // with no pending query is only logged.
                            future = socket.inFlightQueries.remove(response.id) as SettableFuture<DnsMessage?>?
                        }
                        if (future != null) {
                            future.set(response)
                        } else {
                            Log.e(
                                Config.LOGTAG,
                                "no in flight query found for response id " + response.id,
                            )
                        }
                    }
                    // Leaving the loop because the socket is no longer connected fails the
                    // remaining queries with EOFException.
                    socket.evictInFlightQueries(EOFException())
                } catch (e: IOException) {
                    socket.evictInFlightQueries(e)
                } finally {
                    // The finally always closes both streams and the socket. Any query still
                    // queued at that point fails with IllegalStateException.
                    FileBackend.close(socket.dataOutputStream)
                    FileBackend.close(socket.dataInputStream)
                    FileBackend.close(socket.socket)
                    socket.evictInFlightQueries(IllegalStateException("Removed dangling queries"))
                    Log.d(
                        Config.LOGTAG,
                        "shut down connection to " + socket.socket.getInetAddress(),
                    )
                }
            }
            28 -> {
                val svc = target as AxolotlService
                val store = svc.axolotlStore
                val inFlight = svc.kyberReplenishInFlight
                var topUpped = false
                try {
                    // Pre-key counts are taken before and after the ensure calls to detect new
                    // keys. For example, one-time keys going from 95 to 100, or a last-resort key
                    // appearing, sets topUpped.
                    if (svc.qomemoActive()) {
                        val lastResortBefore =
                            svc.loadLastResortKyberForPublish() != null
                        val oneTimeBefore = store.getKyberOneTimePreKeyCount()
                        svc.ensureKyberPreKey()
                        svc.ensureKyberOneTimePreKeys()
                        val lastResortAfter =
                            svc.loadLastResortKyberForPublish() != null
                        val oneTimeAfter = store.getKyberOneTimePreKeyCount()
                        topUpped = oneTimeAfter > oneTimeBefore || (!lastResortBefore && lastResortAfter)
                    }
                } catch (e: Exception) {
                    // Errors are logged and swallowed; topUpped stays false, so no publish
                    // follows.
                    Log.w(
                        Config.LOGTAG,
                        AxolotlService.getLogprefix(svc.account) +
                            "QOMEMO: off-thread kyber replenish failed: " + e,
                    )
                } finally {
                    // The in-flight flag is cleared in finally, even when qomemoActive is false or
                    // the top-up throws, so it never stays set after this task.
                    inFlight.set(false)
                }
                if (topUpped) {
                    // New Kyber pre-keys were generated, so publish the bundle again.
                    svc.publishBundlesIfNeeded(false, false)
                }
            }
            else -> (target as AttachFileToConversationRunnable).processAsFile()
        }
    }
}

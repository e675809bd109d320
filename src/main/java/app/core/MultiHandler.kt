/*
 * Routes many unrelated callback interfaces through one class whose behaviour depends on what the
 * shared `target` holds. Each method casts `target` to the type it needs, such as a cue list, an
 * audio attributes builder, a stream period, a multi-track period, a video renderer, a menu popup,
 * an app delegate, a layout manager, a flow block or a push status, and then reads or updates that
 * object. The `type` code decides which object the int constructor creates and which branch
 * `onChanged` takes. A method called on an instance whose target has another type fails at its
 * cast. The cue-list methods share one list sorted by start time: `addSample` keeps it sorted, and
 * the lookup and pruning methods rely on that order.
 */
package app.core

import android.media.AudioAttributes
import android.os.SystemClock
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media.AudioAttributesImpl
import androidx.media.AudioAttributesImplApi21
import biometric.AuthFragment
import biometric.AuthViewModel
import biometric.ClientCallbackTask
import biometric.StatusDialog
import collection.CollectionSupport
import collection.ImmutableList
import collection.MapSnapshot
import collection.RegularImmutableList
import collection.SnapshotOptions
import com.meizu.cloud.pushinternal.DebugLogger
import com.meizu.cloud.pushsdk.platform.message.BasicPushStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.umeng.message.api.UPushRegisterCallback
import common.TrackGroup
import cues.CueResolver
import delegate.AppDelegate
import delegate.PanelState
import dispatch.MenuHoverTask
import errors.StreamException
import executor.SimpleExecutor
import flow.Flow
import flow.FlowCollector
import flowinternal.SafeCollector
import io.flutter.Log
import java.io.IOException
import java.net.BindException
import java.util.ArrayList
import java.util.concurrent.Executor
import kotlin.coroutines.coroutineContext
import layout.LayoutHelper
import menu.CascadingMenuInfo
import menu.CascadingMenuPopup
import menu.MenuBuilder
import menu.MenuItemImpl
import menu.MenuPresenterCallback
import org.json.JSONException
import org.json.JSONObject
import period.MultiTrackPeriod
import push.PushState
import recycler.LayoutManager
import recycler.LayoutParams
import rtsp.LoaderWrapper
import rtsp.PeriodTask
import rtsp.StreamPeriod
import rtsp.TrackLoadable
import rtsp.TransportException
import selection.SelectionTracker
import source.OutputListener
import source.SequenceableLoader
import source.SequenceableLoaderCallback
import source.TrackGroupArray
import status.StatusSerializer
import subtitle.TimedCues
import upstream.LoadErrorAction
import upstream.Loadable
import upstream.Loader
import upstream.LoaderCallback
import util.Assertions
import video.SurfaceRenderedTask
import video.VideoRenderer
import video.VideoSinkListener
import widget.MenuItemHoverListener
import widget.PopupCallback

class MultiHandler(target: Any?, val type: Int) :
StatusSerializer,
VideoSinkListener,
Flow,
CueResolver,
MenuPresenterCallback,
MenuItemHoverListener,
PopupCallback,
SequenceableLoaderCallback,
UPushRegisterCallback,
Observer<Any?>,
LayoutHelper,
LoaderCallback,
OutputListener {

    /**
     * Mutable so the int constructor can replace the null it passes up with a newly created
     * object; after construction every method only reads it.
     */
    var target: Any? = target

    /**
     * Stores the suspend block as the target with type 5; `collect` later runs that block against
     * a wrapping collector.
     */
    constructor(block: suspend FlowCollector.() -> Unit) : this(block, 5)

    /**
     * Only codes 2, 6 and 8 create a target here; any other code, including the 0 used by
     * `getInstance`, leaves the target null.
     */
    constructor(type: Int) : this(null, type) {
        when (type) {
            2 -> target = ArrayList<TimedCues>()
            6 -> target = AudioAttributes.Builder()
            8 -> target = SelectionTracker()
        }
    }

    /**
     * Needs a type-6 instance; builds the attributes accumulated through `setUsageType` and wraps
     * the result.
     */
    fun buildAudioAttributes(): AudioAttributesImpl {
        return AudioAttributesImplApi21((target as AudioAttributes.Builder).build())
    }

    /**
     * Converts the target to a map and throws IllegalArgumentException when the map is empty;
     * otherwise fills a new snapshot with that map and default options.
     */
    fun buildResult(): MapSnapshot {
        val map = (target as CollectionSupport).toMap()
        val options = SnapshotOptions()
        val snapshot = MapSnapshot()
        if (map.isEmpty()) {
            throw IllegalArgumentException()
        }
        snapshot.map = map
        snapshot.options = options
        return snapshot
    }

    // Index of the first entry that starts after the given time, or the list size.
    fun findIndexBefore(l: Long): Int {
        // The linear scan relies on the list being sorted by start time, and an entry starting
        // exactly at l does not count as after it; e.g. starts [0, 10, 20] with l = 10 give 2.
        val list = target as ArrayList<TimedCues>
        var index = 0
        while (index < list.size) {
            if (l < list[index].startTimeUs) {
                break
            }
            index++
        }
        return index
    }

    /**
     * A transport failure on a period that has not yet switched to TCP triggers that switch
     * instead of recording an error; any other error, or a transport failure after the switch, is
     * stored as the playback error.
     */
    fun setListener(error: StreamException) {
        val period = target as StreamPeriod
        if ((error is TransportException) && !period.retriedWithTcp) {
            StreamPeriod.retryWithTcp(period)
        } else {
            period.playbackError = error
        }
    }

    /**
     * Runs once per sample stream wrapper that finishes preparing; earlier calls only decrement
     * the counter, and only the call that brings it to zero or below collects the groups and
     * reports preparation.
     */
    fun finishPreparing() {
        val manager = target as MultiTrackPeriod
        val pendingPrepareCount = manager.pendingPrepareCount - 1
        manager.pendingPrepareCount = pendingPrepareCount
        if (pendingPrepareCount > 0) {
            return
        }

        // The first pass sizes the combined array; e.g. wrappers with 2 and 3 groups give 5 slots,
        // which the second pass fills in wrapper order.
        var trackGroupCount = 0
        for (wrapper in manager.sampleStreamWrappers) {
            wrapper.assertIsPrepared()
            trackGroupCount += wrapper.trackGroupArray.length
        }
        val trackGroups = arrayOfNulls<TrackGroup>(trackGroupCount)
        var trackGroupIndex = 0
        for (wrapper in manager.sampleStreamWrappers) {
            wrapper.assertIsPrepared()
            val groupCount = wrapper.trackGroupArray.length
            for (i in 0 until groupCount) {
                wrapper.assertIsPrepared()
                trackGroups[trackGroupIndex] = wrapper.trackGroupArray.get(i)
                trackGroupIndex++
            }
        }
        manager.trackGroups = TrackGroupArray(trackGroups)

        // The callback runs only after trackGroups is assigned, so it sees the complete array.
        manager.callback.onPrepared(manager)
    }

    /**
     * Keeps the cause chained when one is given; the error is stored on the period rather than
     * thrown.
     */
    fun setError(message: String, cause: IOException?) {
        val exception = if (cause === null) IOException(message) else IOException(message, cause)
        val period = target as StreamPeriod
        period.preparationError = exception
    }

    /**
     * Usage 16 is replaced by 12 before it reaches the builder, and other values pass unchanged;
     * returns this so calls can be chained.
     */
    fun setUsageType(i: Int): MultiHandler {
        var i = i
        if (i == 16) {
            i = 12
        }
        (target as AudioAttributes.Builder).setUsage(i)
        return this
    }

    /**
     * Delegates, so the same 16-to-12 substitution applies.
     */
    fun setUsageCompat(i: Int): MultiHandler {
        return setUsageType(i)
    }

    companion object {
        /**
         * Volatile so the double-checked lock in getInstance hands other threads a fully
         * constructed instance.
         */
        @Volatile
        @JvmField
        var instance: MultiHandler? = null
        /**
         * Checks without locking first, then checks again under the class lock so concurrent first
         * calls create one instance; that instance has type 0 and a null target.
         */
        fun getInstance(): MultiHandler {
            if (instance == null) {
                synchronized(MultiHandler::class.java) {
                    if (instance == null) {
                        instance = MultiHandler(0)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Starts from the JSONObject returned by the helper call, adds push_id only when it is
     * non-empty and always adds alias. A JSONException is logged and yields null instead of
     * propagating.
     */
    override fun serialize(): String? {
        val status = target as SubAliasStatus
        DebugLogger.i(
            "StatusSerialize",
            "register status serialize subAliasStatusToString start, SubAliasStatus=$status"
        )
        try {
            val json = com.meizu.cloud.pushsdk.platform.message.a_2.b(JSONObject(), status)
            if (!TextUtils.isEmpty(status.pushId)) {
                json.put("push_id", status.pushId)
            }
            json.put("alias", status.alias)
            return json.toString().apply {
                DebugLogger.i(
                    "StatusSerialize",
                    "register status serialize subAliasStatusToString success, statusText=$this"
                )
            }
        } catch (e: JSONException) {
            DebugLogger.e(
                "StatusSerialize",
                "register status serialize subAliasStatusToString error, " + e.message
            )
            e.printStackTrace()
        }
        return null
    }

    override fun getExtraKey(): String? {
        return "extra_app_push_sub_alias_status"
    }

    override fun getStatusKey(): String? {
        return "sub_alias_status"
    }

    override fun clear() {
        (target as ArrayList<*>).clear()
    }

    /**
     * Wraps the collector with the current coroutine context and runs the stored block against the
     * wrapper; the finally releases the wrapper's intercepted state even when the block throws or
     * is cancelled.
     */
    override suspend fun collect(collector: FlowCollector) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (target as suspend FlowCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun getStatus(): BasicPushStatus? {
        return (target as SubAliasStatus)
    }

    /**
     * checkNotNull fails early when no display surface is set. The event is posted only when the
     * dispatcher has a handler, but the first-frame flag is set in both cases.
     */
    override fun notifySurfaceRendered() {
        val renderer = target as VideoRenderer
        Assertions.checkNotNull(renderer.displaySurface)
        val surface: Surface = renderer.displaySurface
        val dispatcher = renderer.eventDispatcher

        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(
                SurfaceRenderedTask(
                    dispatcher,
                    surface,
                    SystemClock.elapsedRealtime()
                )
            )
        }

        renderer.firstFrameReported = true
    }

    /**
     * End edge of the usable area; e.g. width 1080 with right padding 16 gives 1064.
     */
    override fun getEndAfterPadding(): Int {
        val layoutManager = target as LayoutManager
        return layoutManager.width - layoutManager.getPaddingRight()
    }

    override fun flushOutput() {
        (target as VideoRenderer).updateDroppedCounters(0, 1)
    }

    /**
     * Removes only the hover callbacks posted with this menu as their token and leaves the others
     * pending.
     */
    override fun cancelPending(token: MenuBuilder, item: MenuItemImpl?) {
        (target as CascadingMenuPopup).subMenuHoverHandler.removeCallbacksAndMessages(token)
    }

    /**
     * Left edge minus the decoration inset and the left margin; e.g. left 100, inset 8 and margin
     * 4 give 88. The view must not be null.
     */
    override fun getDecoratedStart(view: View?): Int {
        val layoutParams = view!!.layoutParams as LayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Before preparation every failure is stored as the preparation error. After preparation a
     * BindException cause is retried while the port-binding counter is below 3, so counter values
     * 0, 1 and 2 retry and the fourth such failure stops. Any other failure becomes a playback
     * error that names the track's URI.
     */
    override fun onLoadError(
        loadable: Loadable?,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        exception: IOException?,
        errorCount: Int
    ): LoadErrorAction {
        val r = (target as StreamPeriod)
        val chunk = loadable as TrackLoadable
        return if (r.prepared) {
            if (exception?.cause is BindException) {
                if (r.portBindingRetryCount++ < 3) {
                    Loader.RETRY
                } else {
                    Loader.DONT_RETRY
                }
            } else {
                r.playbackError = StreamException(chunk.track.uri.toString(), exception)
                Loader.DONT_RETRY
            }
        } else {
            r.preparationError = exception
            Loader.DONT_RETRY
        }
    }

    override fun onLoadCanceled(loadable: Loadable?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
    }

    /**
     * When the buffered position is nonzero, the wrapper loading this loadable is cancelled and
     * the session state is set to 1. When it is zero, the period switches to TCP unless it already
     * has.
     */
    override fun onLoadCompleted(loadable: Loadable?, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val r = target as StreamPeriod
        val chunk = loadable as TrackLoadable
        if (r.getBufferedPositionUs() != 0L) {
            var trackIndex = 0
            // Compares by identity and stops at the first wrapper whose current loadable is this
            // object.
            while (trackIndex < r.loaderWrappers.size) {
                val trackState: LoaderWrapper = r.loaderWrappers[trackIndex]
                if (trackState.loadInfo.loadable === chunk) {
                    trackState.cancelLoad()
                    break
                }
                trackIndex++
            }
            r.session.state = 1
        } else {
            if (!r.retriedWithTcp) {
                StreamPeriod.retryWithTcp(r)
            }
        }

    }

    /**
     * Only the root menu is passed to the window callback, and only while the delegate has an
     * action bar and is not destroyed; the method returns true in every case.
     */
    override fun onMenuOpen(menu: MenuBuilder): Boolean {
        if (menu === menu.getRootMenu()) {
            val delegate = target as AppDelegate
            if (delegate.hasActionBar) {
                val cb: Window.Callback? = delegate.window.callback
                if (cb !== null && !delegate.isDestroyed) {
                    cb.onMenuOpened(108, menu)
                }
            }
        }
        return true
    }

    override fun getChildAt(index: Int): View? {
        return (target as LayoutManager).getChildViewAt(index)
    }

    /**
     * Only logs the error code and description; no state changes.
     */
    override fun onFailure(errCode: String, errDesc: String) {
        Log.e("PushHelper", "注册失败:errCode:$errCode, errDesc:$errDesc")
    }

    /**
     * Stores the token in PushState before logging it.
     */
    override fun onSuccess(deviceToken: String) {
        PushState.deviceToken = deviceToken
        Log.i("PushHelper", "注册成功: deviceToken：--> $deviceToken")
    }

    /**
     * Inserts the entry after the last entry whose start is not later, so equal starts keep their
     * insertion order and the list stays sorted. The result is true only if the new entry covers l
     * and every entry placed after it starts after l. E.g. starts [0, 50], new entry [20, 40), l =
     * 30: covers 30, 50 > 30, so it is inserted at 1 and the result is true.
     */
    override fun addSample(timedCues: TimedCues, l: Long): Boolean {
        // Entries must have a real start time; the value Long.MIN_VALUE + 1 is used throughout as
        // an open end and is rejected as a start.
        Assertions.checkArgument(timedCues.startTimeUs != -9223372036854775807L)
        var changesCurrentCues = timedCues.startTimeUs <= l &&
            (timedCues.endTimeUs == -9223372036854775807L || l < timedCues.endTimeUs)

        val list = target as ArrayList<TimedCues>
        for (i in list.size - 1 downTo 0) {
            if (timedCues.startTimeUs >= list[i].startTimeUs) {
                list.add(i + 1, timedCues)
                return changesCurrentCues
            }
            changesCurrentCues = changesCurrentCues && list[i].startTimeUs > l
        }
        list.add(0, timedCues)
        return changesCurrentCues
    }

    /**
     * Returns l itself when an entry starts exactly at l, the start of the entry that covers l, or
     * the end of the preceding entry when l lies in a gap after it. An empty list, or an l before
     * the first start, gives the sentinel. E.g. [0,10) and [20,30): l = 15 gives 10, and l = 5
     * gives 0.
     */
    override fun getSyncPosition(l: Long): Long {
        val list = target as ArrayList<TimedCues>
        if (list.isEmpty() || l < list[0].startTimeUs) {
            return -9223372036854775807L
        }
        for (i in 1 until list.size) {
            val startTimeUs: Long = list[i].startTimeUs
            if (l == startTimeUs) {
                return l
            }
            if (l < startTimeUs) {
                val pastEvent = list[i - 1]
                return if (pastEvent.endTimeUs == -9223372036854775807L ||
                    pastEvent.endTimeUs > l
                ) {
                    pastEvent.startTimeUs
                } else {
                    pastEvent.endTimeUs
                }
            }
        }
        // Here l is at or after the last start, so the same choice is made against the last entry;
        // e.g. last [20,30) with l = 35 gives 30.
        val lastEvent = CollectionSupport.getLast(list)
        return if (lastEvent.endTimeUs == -9223372036854775807L ||
            l < lastEvent.endTimeUs
        ) {
            lastEvent.startTimeUs
        } else {
            lastEvent.endTimeUs
        }
    }

    /**
     * Cancels all pending hover callbacks, finds the hovered menu among those showing and posts a
     * task that carries the next deeper menu, or null for the deepest. The task runs 200 ms later
     * and uses the menu as its token so cancelPending can remove it. A menu that is not showing
     * posts nothing.
     */
    override fun scheduleDelayed(menu: MenuBuilder, item: MenuItemImpl?) {
        val h = target as CascadingMenuPopup
        h.subMenuHoverHandler.removeCallbacksAndMessages(null)
        val showingMenus = h.showingMenus
        val size = showingMenus.size
        var index = -1
        for (i in 0 until size) {
            if (menu === showingMenus[i].menu) {
                index = i
                break
            }
        }
        if (index == -1) {
            return
        }
        val nextInfo: CascadingMenuInfo?
        if (++index < showingMenus.size) {
            nextInfo = showingMenus[index]
        } else {
            nextInfo = null
        }

        val r: Runnable = MenuHoverTask(this, nextInfo, item, menu, 1)
        val now = SystemClock.uptimeMillis()
        h.subMenuHoverHandler.postAtTime(r, menu, now + 200L)
    }

    override fun getStartAfterPadding(): Int {
        return (target as LayoutManager).getPaddingLeft()
    }

    /**
     * Posts instead of running inline, so the period task runs later on the handler's looper.
     */
    override fun scheduleUpdate() {
        val r = (target as StreamPeriod)
        r.handler.post(PeriodTask(r, 1))
    }

    /**
     * Mirrors getDecoratedStart: right edge plus the decoration inset and the right margin.
     */
    override fun getDecoratedEnd(view: View?): Int {
        val layoutParams = view!!.layoutParams as LayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    /**
     * Type 18 treats the result as a Boolean failure signal for the auth fragment; every other
     * type treats it as text for the status dialog.
     */
    override fun onChanged(result: Any?) {
        when (type) {
            18 -> {
                // A false result does nothing.
                if (result as Boolean) {
                    val fragment = (target as AuthFragment)
                    if (fragment.isUsingFingerprintDialog()) {
                        fragment.showErrorText(fragment.getString(2131689534))
                    }
                    if (!fragment.viewModel.awaitingResult) {
                        android.util.Log.w(
                            "BiometricFragment",
                            "Failure not sent to client. Client is not awaiting a result."
                        )
                    } else {
                        // Falls back to a new SimpleExecutor when the client supplied none.
                        var executor: Executor? = fragment.viewModel.clientExecutor
                        if (executor == null) {
                            executor = SimpleExecutor(2)
                        }
                        executor.execute(ClientCallbackTask(fragment, 0))
                    }
                    // Creates the live data on first use, then sets it back to false.
                    if (fragment.viewModel.failurePending == null) {
                        fragment.viewModel.failurePending = MutableLiveData()
                    }
                    AuthViewModel.updateValue(
                        fragment.viewModel.failurePending,
                        false
                    )
                }
            }

            else -> {
                // Cancels any pending reset before showing the new text and posts it again 2000 ms
                // ahead, so the reset runs two seconds after the latest message.
                result as CharSequence
                val dialog = target as StatusDialog
                val resetTask = dialog.resetTask
                dialog
                    .messageHandler
                    .removeCallbacks(resetTask)
                val text: TextView? = (dialog.helpText)
                if (text !== null) {
                    text.text = result
                }

                dialog
                    .messageHandler
                    .postDelayed(
                        resetTask,
                        2000
                    )
            }
        }
    }

    /**
     * Drops every entry starting at or before l, including ones still active, in one sublist
     * clear; an index of 0 means no entry qualifies.
     */
    override fun removeBefore(l: Long) {
        val index = this.findIndexBefore(l)
        if (index > 0) {
            (target as ArrayList<*>)
                .subList(0, index)
                .clear()
        }
    }

    /**
     * Any loader state change is passed on as a request to continue loading the whole period.
     */
    override fun onStateChanged(loader: SequenceableLoader?) {
        val manager = (target as MultiTrackPeriod)
        manager.callback.onContinueLoadingRequested(manager)
    }

    /**
     * Only marks items as checked; passing false leaves the tracker unchanged.
     */
    fun setItemChecked(id: Int, checked: Boolean) {
        (target as SelectionTracker).apply {
            if (checked) {
                markChecked(id)
            }
        }
    }

    /**
     * Works on the root menu and finds the panel holding it by identity. For a submenu, the
     * panel-closed callback fires with the root menu and the panel is closed with true; for the
     * root menu, isOpen goes to closePanel. Without a matching panel nothing happens.
     */
    override fun setMenuItemOpen(menu: MenuBuilder, isOpen: Boolean) {
        var menu = menu
        val rootMenu = menu.getRootMenu()
        val isSubMenu = rootMenu !== menu
        if (isSubMenu) {
            menu = rootMenu
        }
        val delegate = target as AppDelegate
        val panels = delegate.panels
        // A null panels array counts as zero panels, so the loop body and its !! run only when the
        // array exists.
        val panelCount = panels?.size ?: 0
        var panel: PanelState? = null
        for (i in 0 until panelCount) {
            val candidate = panels!![i]
            if (candidate != null &&
                candidate.panelMenu === menu
            ) {
                panel = candidate
                break
            }
        }
        if (panel != null) {
            if (isSubMenu) {
                delegate
                    .callOnPanelClosed(
                        panel.featureId,
                        panel,
                        rootMenu
                    )
                delegate.closePanel(panel, true)
            } else {
                delegate.closePanel(panel, isOpen)
            }
        }
    }

    /**
     * Returns the cues of the last entry starting at or before l if that entry still covers l,
     * otherwise the empty list; e.g. with [0,10) and [20,30), l = 15 gives empty and l = 25 gives
     * the second entry's cues.
     */
    override fun getSegmentAt(l: Long): ImmutableList? {
        val index = this.findIndexBefore(l)
        if (index == 0) {
            return RegularImmutableList.EMPTY
        }
        val previous = (target as ArrayList<TimedCues>)[index - 1]
        if ((previous.endTimeUs == -9223372036854775807L) ||
            l < previous.endTimeUs
        ) {
            return previous.cueList
        }
        return RegularImmutableList.EMPTY
    }

    /**
     * Finds the next time after l at which the cues change: the first start after l, or the end of
     * the entry before it when that end falls in between. Long.MIN_VALUE means there is none. E.g.
     * with [0,10) and [20,30), l = 5 gives 10, l = 12 gives 20 and l = 35 gives Long.MIN_VALUE.
     */
    override fun getNextPosition(l: Long): Long {
        val list = target as ArrayList<TimedCues>
        if (list.isEmpty()) {
            return Long.MIN_VALUE
        }
        if (l < list[0].startTimeUs) {
            return list[0].startTimeUs
        }
        for (i in 1 until list.size) {
            val event = list[i]
            if (l < event.startTimeUs) {
                val previous: TimedCues = list[i - 1]
                val prevEnd: Long = previous.endTimeUs
                if (prevEnd != -9223372036854775807L && prevEnd > l && prevEnd < event.startTimeUs) {
                    return prevEnd
                }
                return event.startTimeUs
            }
        }
        val lastEvent = CollectionSupport.getLast(list)
        if (lastEvent.endTimeUs != -9223372036854775807L && l < lastEvent.endTimeUs) {
            return lastEvent.endTimeUs
        }
        return Long.MIN_VALUE
    }

}

package app.core

import actionbar.HideListener
import actionbar.PopupHolder
import actionmode.ActionModeRef
import android.content.Context
import android.view.View
import audio.BaseAudioProcessor
import audio.UpdateTask
import callbacks.CallbackWrapper
import captions.CaptionSource
import common.CaptionDescriptor
import common.FormatBuilder
import common.MimeTypes
import common.ViewBounds
import extractor.Extractor
import extractor.SeekMapRef
import extractor.TrackOutput
import extractor.TrackOutputProvider
import flowcontrol.CollectionAbortedException
import flowsteps.PredicateCollector
import handlers.ValueHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import layout.LayoutHelper
import loader.ExtractorLoader
import media.BufferedTrackOutput
import menus.MenuRef
import menus.MenuWrapper
import tasks.Task
import util.Assertions
import views.ViewAnimations
import views.ViewUpdates
import wrappers.ContextBoundWrapper
import wrappers.Wrapper
import wrappers.WrapperFactory
import wrappers.WrapperProvider
import java.io.Serializable
import java.lang.reflect.Constructor
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds two untyped slots whose meaning depends on the constructor used, and each method casts
 * them back to the types that constructor stored, so a method called on an instance built by a
 * different constructor fails with a ClassCastException.
 */
class AppAdapter : Flow<Any?>, WrapperProvider, TrackOutputProvider {

    var primary: Any? = null
    var secondary: Any? = null

    /**
     * Kotlin picks this overload when the static type of the second argument is Serializable, and
     * stores both values in the order given.
     */
    constructor(first: Any?, second: Serializable?) {
        primary = first
        secondary = second
    }

    /**
     * Kotlin picks this overload when the second argument is not statically Serializable, so the
     * same two values can end up in opposite slots depending on how the caller types them.
     */
    constructor(first: Any?, second: Any?) {
        // The arguments are stored in reverse order here.
        secondary = first
        primary = second
    }

    /**
     * Sizes the output array to the format list, giving one slot per caption format, and
     * buildCaptionTracks fills each slot at the same index.
     */
    constructor(captionFormats: List<*>) {
        primary = captionFormats
        secondary = arrayOfNulls<TrackOutput>(captionFormats.size)
    }

    constructor(context: Context, factory: WrapperFactory) {
        initWithFactory(context, factory)
    }

    /**
     * Mode 5 takes the same path as the factory constructor, and mode 7 stores only the context,
     * leaving primary null. Any other mode builds a callback queue seeded with one InterstitialAd,
     * then calls scheduleDelayed(0), which posts a drain straight away because the queue is no
     * longer empty.
     */
    constructor(context: Context, mode: Int) {
        when (mode) {
            5 -> initWithFactory(context, WrapperFactory())
            7 -> this.secondary = context
            else -> {
                this.primary = ConcurrentLinkedQueue<FormatCallback>()
                this.secondary = context

                val ad = InterstitialAd(this)
                (this.primary as ConcurrentLinkedQueue<FormatCallback>).add(ad)
                scheduleDelayed(0)
            }
        }
    }

    constructor(helper: LayoutHelper) {
        primary = helper
        // This single ViewBounds is shared by every findTargetChild call, which overwrites its
        // fields for each child it checks.
        val bounds = ViewBounds(0)
        bounds.mode = 0
        secondary = bounds
    }

    constructor(loader: ExtractorLoader) {
        primary = loader
        // False means the extractor class has not yet been found missing; instantiateExtractor
        // sets it to true after a ClassNotFoundException.
        secondary = AtomicBoolean(false)
    }

    constructor()

    private fun initWithFactory(context: Context, factory: WrapperFactory) {
        // Stores the application context instead of the context passed in.
        this.secondary = context.applicationContext
        this.primary = factory
    }

    /**
     * Schedules another drain when the head of the queue is ready.
     */
    fun drainIfReady(time: Long) {
        // peek leaves the head in the queue, and an empty queue yields null, so in that case
        // nothing is rescheduled.
        val peek = (primary as ConcurrentLinkedQueue<FormatCallback>).peek()
        if (peek?.isReady() == true) {
            scheduleDelayed(time)
        }
    }

    /**
     * Each call creates a new wrapper from the factory and binds it to the stored context.
     */
    override fun createWrapper(): Wrapper {
        val wrapper = (primary as WrapperFactory).create()
        return ContextBoundWrapper(secondary as Context, wrapper)
    }

    /**
     * Collects the upstream flow through a collector that may stop it early.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The handler in secondary decides when the limiting collector stops the upstream flow.
        val limitingCollector = PredicateCollector(secondary as ValueHandler, collector)
        try {
            (primary as Flow<Any?>).collect(limitingCollector)
        } catch (e: CollectionAbortedException) {
            // Only an abort raised by our own collector ends collection quietly.
            if (e.owner !== limitingCollector) {
                throw e
            }
        }
    }

    /**
     * Posts a drain task after [delayMillis] if callbacks are queued.
     */
    fun scheduleDelayed(delayMillis: Long) {
        // An empty queue posts nothing, so draining stops until a callback is queued and this is
        // called again.
        if ((primary as ConcurrentLinkedQueue<FormatCallback>).isNotEmpty()) {
            val task = DrainTask(this)
            val instance = MainThread.instance
            instance.handler.postDelayed(Task(instance, 14, task), delayMillis)
        }
    }

    fun buildCaptionTracks(
        output: TrackOutputProvider,
        selector: CaptionSource
    ) {
        // Runs once per array slot, and on each pass advances and prepares the selector before
        // reading its current index as the track id, with type 3.
        for (i in (secondary as Array<TrackOutput?>).indices) {
            selector.advance()
            selector.prepare()

            val captionTrackOutput = output.getTrackOutput(selector.index, 3)

            val captionFormat = (primary as List<CaptionDescriptor>)[i]
            val mimeType = captionFormat.mimeType
            // Only the CEA-608 and CEA-708 MIME types pass this check.
            val isTextFormat = "application/cea-608" == mimeType || "application/cea-708" == mimeType
            Assertions.checkArgument(
                "Invalid closed caption MIME type provided: $mimeType",
                isTextFormat
            )

            // When the descriptor has no sound language, the selector is prepared again and its
            // default language is used as the label.
            var language: String? = captionFormat.soundLanguage
            if (language == null) {
                selector.prepare()
                language = selector.defaultLanguage
            }

            val builder = FormatBuilder()
            builder.label = language
            builder.mimeType = MimeTypes.captionMime(mimeType)
            builder.role = captionFormat.role
            builder.selectionFlags = captionFormat.selectionFlags
            builder.role2 = captionFormat.role2
            builder.soundLanguage = captionFormat.soundLanguage2
            // The track output receives a copy of the builder's format, and the output is then
            // recorded in the slot matching the descriptor index.
            captionTrackOutput.format(builder.copy())
            (secondary as Array<TrackOutput?>)[i] = captionTrackOutput
        }
    }

    override fun postUpdate() {
        val processor = secondary as BaseAudioProcessor
        // The update runs later on the processor's view, not during this call.
        processor.view.post(UpdateTask(processor, 0))
    }

    override fun getTrackOutput(id: Int, type: Int): TrackOutput {
        // Ignores id and type, so every requested track gets the same buffered output.
        return primary as BufferedTrackOutput
    }

    override fun setSeekMap(seekMap: SeekMapRef) {}

    companion object {

        /**
         * Singleton pattern with double-checked locking for thread safety.
         */
        @Volatile
        @JvmField
        var INSTANCE: AppAdapter? = null

        /**
         * With double-checked locking, only the first call builds the instance, using mode 0,
         * which creates the callback queue and schedules a drain.
         */
        @JvmStatic
        fun getInstance(context: Context): AppAdapter {
            if (INSTANCE == null) {
                synchronized(AppAdapter::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = AppAdapter(context, 0)
                    }
                }
            }
            // Every call replaces the stored context with the caller's context, including calls
            // after creation, so the most recent caller's context wins.
            INSTANCE!!.secondary = context
            return INSTANCE!!
        }
    }

    /**
     * Forwards the destroy to the wrapped callback first, then cancels any pending hide, fades out
     * the fade view, clears the main action view and requests a container update.
     */
    fun onActionModeDestroyed(mode: ActionModeRef) {
        val cb = primary as CallbackWrapper
        val sdkMode = cb.getActionMode(mode)

        cb.callback.onDestroyActionMode(sdkMode)
        val s = secondary as PopupHolder

        if (s.popupView != null) {
            s.window.decorView.removeCallbacks(s.hideRunnable)
        }

        if (s.fadeView != null) {
            val currentAnimation = s.fadeAnimation
            // Cancels a fade that is still running so the new alpha animation is the only one
            // driving the view.
            currentAnimation?.cancel()

            val anim = ViewAnimations.animate(s.fadeView!!)
            anim.alpha(0f)
            s.fadeAnimation = anim
            anim.setListener(HideListener(this, 2))
        }

        s.mainActionView = null
        ViewUpdates.requestUpdate(s.actionBarContainer)
    }

    /**
     * Prepares the action mode, wrapping each menu once and reusing the wrapper.
     */
    fun prepareActionMode(mode: ActionModeRef, menu: MenuRef): Boolean {
        val view = (secondary as PopupHolder).actionBarContainer
        ViewUpdates.requestUpdate(view)

        val cb = primary as CallbackWrapper
        val sdkMode = cb.getActionMode(mode)

        // On a cache miss, a new MenuWrapper is created and stored under the same menu key, so
        // later prepare calls for that menu get the same wrapper back.
        val m = cb.menuCache.getOrDefault(menu, null)
        val wrappedMenu = if (m == null) {
            val m2 = MenuWrapper(cb.context, menu)
            cb.menuCache[menu] = m2
            m2
        } else {
            m
        }

        return cb.callback.onPrepareActionMode(sdkMode, wrappedMenu)
    }

    /**
     * Walks from fromIndex toward toIndex, excluding toIndex. For example, 0 to 3 visits 0, 1 and
     * 2, and 3 to -1 visits 3, 2, 1 and 0. Equal indices visit nothing and return null. A flag
     * value of 0 skips that test.
     */
    fun findTargetChild(
        fromIndex: Int,
        toIndex: Int,
        preferredBoundsFlags: Int,
        acceptableBoundsFlags: Int
    ): View? {
        val helper = primary as LayoutHelper

        val myStart = helper.getStartAfterPadding()
        val myEnd = helper.getEndAfterPadding()
        val next = if (toIndex > fromIndex) 1 else -1

        var weakCandidate: View? = null

        var i = fromIndex
        while (i != toIndex) {
            val child = helper.getChildAt(i)
            val childStart = helper.getDecoratedStart(child)
            val childEnd = helper.getDecoratedEnd(child)

            val vb = secondary as ViewBounds
            vb.parentStart = myStart
            vb.parentEnd = myEnd
            vb.childStart = childStart
            vb.childEnd = childEnd

            if (preferredBoundsFlags != 0) {
                vb.mode = preferredBoundsFlags
                // A preferred match ends the search at once, ahead of any weak candidate already
                // found.
                if (vb.matches()) {
                    // Fully acceptable view found
                    return child
                }
            }

            if (acceptableBoundsFlags != 0) {
                vb.mode = acceptableBoundsFlags
                if (vb.matches()) {
                    // Weak candidate; the last matching child is kept
                    weakCandidate = child
                }
            }

            i += next
        }
        return weakCandidate
    }

    /**
     * Creates a new [Extractor] using the underlying constructor.
     *
     * @param constructorParams Parameters to pass to the constructor.
     * @return New [Extractor] instance, or null if instantiation is not successful.
     * @throws IllegalStateException If the constructor was found but instantiation failed.
     */
    fun instantiateExtractor(vararg constructorParams: Any?): Extractor? {
        // The flag is both the lock monitor and the record that loading has already failed.
        val constructorLock = secondary as AtomicBoolean
        var extractorConstructor: Constructor<*>? = null
        synchronized(constructorLock) {
            // After one ClassNotFoundException, loading is never tried again and every later call
            // returns null. While the flag stays false, the constructor is looked up again on each
            // call.
            if (!constructorLock.get()) {
                try {
                    extractorConstructor = (primary as ExtractorLoader).loadConstructor()
                } catch (e: ClassNotFoundException) {
                    // Extension not found.
                    constructorLock.set(true)
                } catch (e: Exception) {
                    // Any other loading failure is wrapped and rethrown, and the flag stays false.
                    throw RuntimeException("Error instantiating extension", e)
                }
            }
        }

        return if (extractorConstructor == null) {
            null
        } else try {
            // The instance is created outside the lock with the caller's arguments, and any
            // failure is rethrown as IllegalStateException.
            extractorConstructor!!.newInstance(*constructorParams) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }
}

/*
 * Turns touch input into ScanLib manipulation calls and view refreshes on MainActivity.
 * GraphicalGestureDetector passes each raw event to onTouchEvent first, which counts pointers,
 * ends manipulation on the last up or cancel, and drives long-press drags. The base
 * GestureDetector then calls the overridden callbacks for down, taps, double taps, long press and
 * scroll. A scroll opens a manipulation once with ScanLib.startManip, and each later step calls
 * ScanLib.manip. Multi-finger taps are timed by GestureHandler messages that fire after the
 * double-tap timeout and call back with the saved lastDownEvent. All of these paths share the
 * start coordinates, flags and lastDownEvent.
 */
package com.evnolin.mobilescan.graphic

import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.evnolin.mobilescan.MainActivity
import com.evnolin.mobilescan.ScanLib
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.sqrt

class GraphicalOnGestureListener(
        private val activity: MainActivity) : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private var calibIndex = -1
    /**
     * A copy of the latest down or pointer-down, made by MotionEvent.obtain and recycled before it
     * is replaced. Taps, the two-finger scroll restart and GestureHandler all read it.
     */
    private var lastDownEvent: MotionEvent? = null
    /**
     * Uptime of the latest ACTION_DOWN. onMultiDown compares it with 50 ms to tell fingers landing
     * together from a separate tap.
     */
    private var downTimestamp = SystemClock.uptimeMillis()
    /**
     * Position of the first finger, set in onDown. It anchors long-press and scroll manipulations
     * and is the baseline for the pinch and scroll checks.
     */
    private var primStartX = 0f
    private var primStartY = 0f
    /**
     * Position of pointer index 1 at the latest pointer-down.
     */
    private var secStartX = 0f
    private var secStartY = 0f
    private var primSecStartDistance = 0f

    /**
     * Set by onLongPress and cleared on up or cancel. While it is set, moves go to
     * onLongPressMove.
     */
    private var isLongPress = false
    /**
     * Stays true until onScroll starts a manipulation, and is reset on every down, up and cancel.
     */
    private var isFirstMoving = true
    private var numOfPointersDown = 0
    /**
     * Pointer count the current manipulation was started with. onScroll forwards only moves with
     * this same count.
     */
    private var numOfMovingPointers = 0

    private val gestureHandler = GestureHandler(this)

    private val viewScaledTouchSlop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
    /**
     * Squared slop, so that squared step lengths can be compared without a square root.
     */
    private val viewScaledTouchSlop2 = viewScaledTouchSlop * viewScaledTouchSlop

    /**
     * Only a pending TAP is removed, so a finger that starts moving is not reported as a
     * multi-finger tap.
     */
    private fun removeAllPending() {
        if (gestureHandler.hasMessages(TAP)) {
            gestureHandler.removeMessages(TAP)
        }
    }

    /**
     * Returns true only when onMultiDown accepts a pointer-down, which makes
     * GraphicalGestureDetector withhold that event from its base detector.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        var handled = false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ACTION_UP or ACTION_CANCEL always ends any manipulation, so a later move must
                // start a new one.
                numOfPointersDown++
                isFirstMoving = true
                downTimestamp = SystemClock.uptimeMillis()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The last finger is up, or a cancel lifts every finger at once.
                numOfPointersDown = 0
                isFirstMoving = true
                numOfMovingPointers = 0
                // endManip runs on every up or cancel, whether or not a manipulation was started.
                ScanLib.endManip()
                if (isLongPress) {
                    isLongPress = false
                    // Redraws once after a long-press drag ends.
                    activity.updateView()
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                numOfPointersDown++
                handled = onMultiDown(ev)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                numOfPointersDown--
            }
            MotionEvent.ACTION_MOVE -> {
                if (isLongPress) {
                    onLongPressMove(ev)
                }
            }
        }
        return handled
    }

    /**
     * Records the second pointer's start and the two pointers' separation, then keeps a copy of
     * the event. If the finger lands more than 50 ms after the last down, it posts TAP; if TAP is
     * still pending, it swaps it for DOUBLE_TAP. Example: a down at t=0 and a pointer-down at t=30
     * post nothing and move downTimestamp to 30. A pointer-down at t=200 posts TAP instead.
     */
    private fun onMultiDown(ev: MotionEvent): Boolean {
        if (ev.pointerCount < 2) {
            return false
        }
        secStartX = ev.getX(1)
        secStartY = ev.getY(1)
        primSecStartDistance = distance(ev, 0, 1)
        if (lastDownEvent != null) {
            lastDownEvent!!.recycle()
        }
        lastDownEvent = MotionEvent.obtain(ev)
        if (SystemClock.uptimeMillis() - downTimestamp > 50) {
            if (gestureHandler.hasMessages(TAP)) {
                gestureHandler.removeMessages(TAP)
                gestureHandler.sendEmptyMessageDelayed(DOUBLE_TAP, DOUBLE_TAP_TIMEOUT)
            } else {
                gestureHandler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT)
            }
        } else {
            downTimestamp = SystemClock.uptimeMillis()
        }
        return true
    }

    /**
     * Straight-line distance between two pointers, or 0 with fewer than two. For example, (0,0)
     * and (3,4) give 5.
     */
    private fun distance(event: MotionEvent, first: Int, second: Int): Float {
        if (event.pointerCount < 2) {
            return 0.0f
        }
        val x = event.getX(first) - event.getX(second)
        val y = event.getY(first) - event.getY(second)
        return sqrt(x * x + y * y)
    }

    /**
     * Returning true makes the detector report the down as handled, so the view keeps receiving
     * the rest of the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if (lastDownEvent != null) {
            lastDownEvent!!.recycle()
        }
        lastDownEvent = MotionEvent.obtain(e)

        primStartX = e.x
        primStartY = e.y

        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (lastDownEvent != null) {
            // Uses the saved down position rather than the up position. It runs on every
            // single-finger tap-up, including the first tap of a double tap.
            ScanLib.clickDetermine(lastDownEvent!!.x, lastDownEvent!!.y)
        }
        return true
    }

    /**
     * Called both by the base detector and by GestureHandler's TAP message, and only logs.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (!gestureHandler.hasMessages(TAP) && lastDownEvent?.pointerCount ?: 0 == e.pointerCount) {
            Log.d(TAG, "onSingleTapConfirmed() ptrs: ${e.pointerCount}")
        }

        // Two-finger single tap
        if (numOfPointersDown == 1 && lastDownEvent?.pointerCount ?: 0 == 2) {
            Log.d(TAG, "onSingleTapConfirmed(): One finger down, one finger tap")
        }
        return true
    }

    /**
     * Only a single-finger double tap fits the zoom and redraws.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (e.pointerCount == 1) {
            ScanLib.fitZoom()
            activity.updateView()
        }
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }

    /**
     * Reached only through GestureHandler's DOUBLE_TAP message.
     */
    fun onDoubleTapConfirmed(e: MotionEvent?): Boolean {
        Log.d(TAG, "onDoubleTapConfirmed() ptrs: ${e?.pointerCount}")
        if (numOfPointersDown == 1) {
            Log.d(TAG, "onDoubleTapConfirmed(): tap and a half")
        }
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        isLongPress = true
        // Starts a one-point manipulation at the down position, with a zero second point and a
        // count of -1. onLongPressMove drives it, and up or cancel ends it.
        ScanLib.startManip(floatArrayOf(primStartX, primStartY), floatArrayOf(0f, 0f), -1)
        activity.updateView()
    }

    private fun onLongPressMove(event: MotionEvent): Boolean {
        // A second finger during a long press is ignored.
        if (isLongPress && event.pointerCount == 1) {
            ScanLib.manip(floatArrayOf(event.getX(0), event.getY(0)), floatArrayOf(0f, 0f))
            activity.updateView()
            return true
        }
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // distanceX/Y are the step since the previous scroll event, not the total. With a slop of
        // 8, a step of (6,6) gives 72 > 64, so it counts as a move.
        val isMove = isMoveGesture(distanceX, distanceY)
        Log.d(TAG, "onScroll() ptrs: e1: ${e1?.pointerCount}, e2: ${e2.pointerCount}, ptrCnt: $numOfPointersDown, move = $isMove")
        if (isMove) {
            removeAllPending()
        }

        // Start a manipulation on the first move, or restart it when a second pointer joins a one-pointer move
        if (isFirstMoving && isMove && e2.pointerCount < 3 || !isFirstMoving && numOfMovingPointers == 1 && e2.pointerCount == 2) {
            // When restarting, the first point comes from lastDownEvent, which onMultiDown
            // replaced with the two-pointer down. The manipulation therefore restarts where the
            // first finger was when the second one landed.
            val firstStart = floatArrayOf(primStartX, primStartY)
            if (!isFirstMoving) {
                firstStart[0] = lastDownEvent!!.getX(0)
                firstStart[1] = lastDownEvent!!.getY(0)
                ScanLib.endManip()
            }
            ScanLib.startManip(firstStart, floatArrayOf(secStartX, secStartY), e2.pointerCount)
            isFirstMoving = false
            numOfMovingPointers = e2.pointerCount
        }

        // Moves with a different pointer count than the one the manipulation started with are
        // dropped. For example, a third finger added to a two-finger manipulation is dropped.
        if (!isFirstMoving && e2.pointerCount == numOfMovingPointers) {
            val axis = floatArrayOf(0f, 0f)
            // The second point is pointer 1's current position, or (0,0) for one finger.
            if (e2.pointerCount > 1) {
                axis[0] = e2.getX(1)
                axis[1] = e2.getY(1)
            }
            ScanLib.manip(floatArrayOf(e2.getX(0), e2.getY(0)), axis)
            activity.updateView()
        }
        return true
    }

    /**
     * True when the separation has changed by more than the slop and the two pointers moved in
     * opposite or zero directions on both axes. For example, x deltas of +10 and -12 give a
     * negative product.
     */
    private fun isPinchGesture(e: MotionEvent): Boolean {
        if (e.pointerCount != 2) {
            return false
        }
        val primSecDistance = distance(e, 0, 1)

        // Check if primary and secondary point a contrary direction
        val deltaPrimX = e.getX(0) - primStartX
        val deltaPrimY = e.getY(0) - primStartY
        val deltaSecX = e.getX(1) - secStartX
        val deltaSecY = e.getY(1) -secStartY
        return abs(primSecDistance - primSecStartDistance) > viewScaledTouchSlop && deltaPrimX * deltaSecX <= 0f &&
                    deltaPrimY * deltaSecY <= 0f
    }

    /**
     * One finger must move vertically by more than the slop. Two fingers must both move the same
     * vertical way, each by more than the slop. With a slop of 8, dy values of 10 and 12 pass, but
     * 10 and -12 do not.
     */
    private fun isScrollGesture(e: MotionEvent): Boolean {
        if (e.pointerCount == 1) {
            return abs(e.getY(0) - primStartY) > viewScaledTouchSlop
        } else if (e.pointerCount == 2) {
            // Check both two points move toward a same side
            val deltaPrimY = e.getY(0) - primStartY
            val deltaSecY = e.getY(1) -secStartY
            return deltaPrimY * deltaSecY > 0f &&
                    abs(deltaPrimY) > viewScaledTouchSlop && abs(deltaSecY) > viewScaledTouchSlop
        } else {
            return false
        }
    }

    private fun isMoveGesture(distanceX: Float, distanceY: Float): Boolean {
        val squareDistance = distanceX * distanceX + distanceY * distanceY
        return squareDistance > viewScaledTouchSlop2
    }

    /**
     * Flings are consumed with no effect.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * Holds the listener through a WeakReference so that delayed messages do not keep it alive.
     * The no-argument constructor uses the creating thread's looper.
     */
    private class GestureHandler : Handler {
        private val weakReference: WeakReference<GraphicalOnGestureListener>

        constructor(listener: GraphicalOnGestureListener) : super() {
            weakReference = WeakReference(listener)
        }

        /**
         * Delivers messages on another handler's looper instead.
         */
        constructor(handler: Handler, listener: GraphicalOnGestureListener) : super(handler.looper) {
            weakReference = WeakReference(listener)
        }

        override fun handleMessage(msg: Message) {
            // A message is dropped if the listener is gone or no down event has been saved yet.
            val listener = weakReference.get() ?: return
            val ev = listener.lastDownEvent ?: return
            when (msg.what) {
                TAP -> listener.onSingleTapConfirmed(ev)
                DOUBLE_TAP -> listener.onDoubleTapConfirmed(ev)
                else -> throw RuntimeException("Unknown message " + msg)
            }
        }
    }

    companion object {
        /**
         * The system double-tap timeout in milliseconds, used as the delay before TAP or
         * DOUBLE_TAP fires.
         */
        private val DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout().toLong()
        private const val TAP = 0
        private const val DOUBLE_TAP = 1

        private const val TAG = "GraphicalOnGestureListener"

        /**
         * Labels a masked action, or returns an empty string for other actions.
         */
        private fun actionToString(action: Int) = when (action) {
            MotionEvent.ACTION_DOWN -> "*Down"
            MotionEvent.ACTION_UP -> "*Up"
            MotionEvent.ACTION_CANCEL -> "*Cancel"
            MotionEvent.ACTION_OUTSIDE -> "*Outside"
            MotionEvent.ACTION_MOVE -> "*Move"
            MotionEvent.ACTION_POINTER_DOWN -> "*Pointer Down"
            MotionEvent.ACTION_POINTER_UP -> "*Pointer Up"
            else -> ""
        }

    }
}

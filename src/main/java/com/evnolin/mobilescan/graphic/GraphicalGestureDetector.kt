package com.evnolin.mobilescan.graphic

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class GraphicalGestureDetector(context: Context?,
                               private val listener: GraphicalOnGestureListener): GestureDetector(context, listener) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every event first; the base detector still runs only when the listener
        // returns false, so pointer-down events it handles skip the base detector. It gets a cancel
        // for them instead, which drops its taps and long press but keeps its focus on the first
        // finger, so the first two-finger move still scrolls.
        val handled = listener.onTouchEvent(ev)
        if (handled) {
            val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
            super.onTouchEvent(cancel)
            cancel.recycle()
        }
        return handled || super.onTouchEvent(ev)
    }
}

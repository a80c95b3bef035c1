package com.evnolin.mobilescan.graphic

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class GraphicalGestureDetector(context: Context?,
                               private val listener: GraphicalOnGestureListener): GestureDetector(context, listener) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every event first; the base detector still runs only when the listener
        // returns false, so pointer-down events it handles skip the base detector.
        return listener?.onTouchEvent(ev) ?: false || super.onTouchEvent(ev)
    }
}

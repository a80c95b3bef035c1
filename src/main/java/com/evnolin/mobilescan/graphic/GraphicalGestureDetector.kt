package com.evnolin.mobilescan.graphic

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class GraphicalGestureDetector(context: Context?,
                               private val listener: GraphicalOnGestureListener): GestureDetector(context, listener) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every event first, then the base detector sees it too, so a second
        // finger cancels its taps and long press.
        return listener.onTouchEvent(ev) or super.onTouchEvent(ev)
    }
}

/*
 * Creates a GraphicalView as the fragment's view and hands it the activity's assets. Once the
 * activity exists, it routes the view's touches through a GraphicalGestureDetector backed by a
 * listener bound to MainActivity. It also fixes the view at a 960:720 ratio. The touch wiring uses
 * graphicalView, so it must run after onCreateView.
 */
package com.evnolin.mobilescan.graphic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnolin.mobilescan.MainActivity

class GraphicalFragment : Fragment() {

    var graphicalView: GraphicalView? = null
        private set
    private var gestureDetector: GraphicalGestureDetector? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = GraphicalView(activity)
        view.assetManager = activity?.assets
        graphicalView = view

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast requires the host activity to be a MainActivity and throws ClassCastException
        // otherwise.
        val listener = GraphicalOnGestureListener(activity as MainActivity)
        gestureDetector = GraphicalGestureDetector(activity, listener).apply {
            // The same listener is registered for double taps so that onDoubleTap and
            // onSingleTapConfirmed reach it.
            setOnDoubleTapListener(listener)
        }
        graphicalView?.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event) ?: false
        }
        graphicalView?.setAspectRatio(960, 720)
    }
}

/*
 * Recognises a two-finger pinch from raw touch events and reports it to a listener as a begin, a
 * series of scale updates and an end. A second finger going down starts a gesture when the fingers
 * are more than 10 pixels apart. Moves while scaling update the ratio of the current finger
 * distance to the starting one, and a finger lifting ends the gesture. The scaling flag carries
 * state between events, and the listener must be set before a gesture starts because it is called
 * without a null check.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class PinchZoomDetector {
	public interface OnScaleListener
	{
		void onScaleBegin(PinchZoomDetector p);
		void onScale(PinchZoomDetector p);
		void onScaleEnd(PinchZoomDetector p);
	}
	
	float scaleFactor;
	float startSpan;
	float lastSpan;
	
	OnScaleListener l;

	PointF focusPoint = new PointF();
    protected void updateFocus(MotionEvent ev)
    {
    	float sx = ev.getX(0)+ev.getX(1);
		float sy = ev.getY(0)+ev.getY(1);
		focusPoint.set(sx/2.0f, sy/2.0f);
    }
    boolean scaling = false;
    
	public void setListener(OnScaleListener l)
	{
		this.l = l;
	}

	public boolean isIdle()
	{
		return !scaling;
	}
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev == null)
			return false;
		
		// One-pointer events are ignored in every state, including during a gesture.
		if (ev.getPointerCount() < 2)
			return false;
		
        final int action = ev.getAction();
 
        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) 
        {
        case MotionEvent.ACTION_MOVE:
            {
                if (scaling)
                {
                	float span = getSpan(ev);
                	if (span>10)
                	{
                		// Updates fire only when the span has changed by more than 6 pixels since
                		// the last report. The factor is always relative to the start span, so a
                		// start of 200 and a span of 300 give 1.5.
                		if (((lastSpan-span) > 6.0f) || ((lastSpan-span) <-6.0f)) 
                		{
		            		scaleFactor = span/startSpan;
		            		lastSpan=span;
		            		l.onScale(this);
                		}
                    }
                	// While scaling, moves are reported as handled even when the filter above
                	// suppresses the update.
                	handled = true;
                }
            }
            break;
 
        case MotionEvent.ACTION_POINTER_DOWN: 
        {
        	// Only pointers 0 and 1 are measured. The focus is their midpoint at the start and is
        	// not updated during moves.
        	startSpan = getSpan(ev);
        	if (startSpan>10)
        	{
                // Start scaling!
        		updateFocus(ev);
        		scaleFactor=1.0f;
                scaling = true;
                lastSpan = startSpan;
                Log.d("ScaleGestureDetector","Start scaling at ("+focusPoint.x+","+focusPoint.y+") distance "+startSpan);
                l.onScaleBegin(this);
                handled = true;
            }
            break;
        }
 
        case MotionEvent.ACTION_POINTER_UP:
        {
            if (scaling)
            {
                Log.d("ScaleGestureDetector","End scaling");
                scaling = false;
            	l.onScaleEnd(this);
                handled = true;
            }
        }
        break;
        }
 
        return handled;
	}

	public float getScaleFactor()
	{
		return scaleFactor;
	}
	protected float getSpan(MotionEvent ev)
	{
		float dx = ev.getX(0)-ev.getX(1);
		float dy = ev.getY(0)-ev.getY(1);
		float span = (float) Math.sqrt(dx*dx+dy*dy);
		return span;
	}
	
	public PointF getFocusPoint()
	{
		// Returns the shared instance, which the next gesture start overwrites in place.
		return focusPoint;
	}
}

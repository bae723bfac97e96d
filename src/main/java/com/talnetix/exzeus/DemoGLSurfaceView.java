/*
 * GL surface that wires DemoRenderer to the activity, probes MotionEvent for multitouch through
 * reflection, and forwards touch input to native code as run_jni code 2 calls with an event kind
 * of 0 for down, 1 for up and 2 for move. The constructor must run CheckMultiTouch before it
 * decides whether to call SetMultiTouch. It then picks a fixed surface size from screenType and
 * reports the original size through code 16. Touch handling uses the direct MotionEvent calls when
 * reflection failed and the cached Method objects otherwise, and every touch event then sleeps 32
 * ms.
 */
package com.talnetix.exzeus;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class DemoGLSurfaceView extends GLSurfaceView{

	/**
	 * Set once by CheckMultiTouch, and selects which branch of onTouchEvent runs.
	 */
	private boolean multiTouchSupported = false;
    DemoRenderer mRenderer;
	
	/* Stuff for multitouch */
	private static Method m_getPointerCount=null;
	private static Method m_findPointerIndex=null;
	private static Method m_getPressure=null;
	private static Method m_getHistoricalX=null;
	private static Method m_getHistoricalY=null;
	private static Method m_getHistoricalPressure=null;
	private static Method m_getX=null;
	private static Method m_getY=null;
	private static Method m_getPointerId=null;
	/**
	 * Used to pull the pointer index and the bare action out of a multi-pointer action value.
	 */
	private static int m_ACTION_POINTER_ID_MASK  = MotionEvent.ACTION_POINTER_INDEX_MASK;
	private static int m_ACTION_POINTER_ID_SHIFT = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static int m_ACTION_MASK = MotionEvent.ACTION_MASK;

	private static native void SetMultiTouch();
	
	// Looks up the multitouch methods of MotionEvent by reflection
	void CheckMultiTouch()
	{
		boolean supported=false;
		try 
		{
			// Each getMethod throws if the method is absent. Any missing method leaves supported
			// false, so touch handling falls back to the single-pointer path.
			m_getPointerCount = MotionEvent.class.getMethod("getPointerCount");
			m_findPointerIndex=MotionEvent.class.getMethod("findPointerIndex", new Class[] { int.class });
			m_getPressure=MotionEvent.class.getMethod("getPressure", new Class[] { int.class });
			m_getHistoricalX=MotionEvent.class.getMethod("getHistoricalX", new Class[] { int.class, int.class });
			m_getHistoricalY=MotionEvent.class.getMethod("getHistoricalY", new Class[] { int.class, int.class });
			m_getHistoricalPressure=MotionEvent.class.getMethod("getHistoricalPressure", new Class[] { int.class, int.class });
			m_getX=MotionEvent.class.getMethod("getX", new Class[] { int.class });
			m_getY=MotionEvent.class.getMethod("getY", new Class[] { int.class });	
			m_getPointerId=MotionEvent.class.getMethod("getPointerId", new Class[] { int.class });
			supported=true;
		} 
		catch (Exception e) 
		{
		}
		// Assigned only after the try block, so the field is true only when every lookup
		// succeeded.
		multiTouchSupported = supported;
	}

	public DemoGLSurfaceView(Context context,exzeus activity,int screenType,int original_tx,int original_ty)
	{
		super(context);
		mRenderer = new DemoRenderer();
		// master must be set before setRenderer starts the GL thread, since the render call reads
		// the activity's accelerometer and back-button fields.
		mRenderer.master=activity;
		
		CheckMultiTouch();
		
		if (multiTouchSupported) 
            SetMultiTouch();
			

        setRenderer(mRenderer);
        
        SurfaceHolder holder = this.getHolder();
        
        switch (screenType)
        {
        case 0:
        	// 400*4/5 is 320, so screenType 0 shrinks the buffer to 533x320 only when the display
        	// is at least that large. Smaller displays keep their native size.
        	if (original_ty>=(400*4/5) && original_tx>=533)
        		holder.setFixedSize(533,400*4/5);
        	break;
        case 1:
        	
        	break;
        // screenType 2 fixes 480x320 under the same at-least-as-large rule. Type 1 and any other
        // value leave the surface size unchanged.
        case 2:
        	if (original_tx>=480 && original_ty>=320)
        		holder.setFixedSize(480,320);
        	break;


        }
        
        // Pass the original screen size to the native side
        mRenderer.run_jni(16, original_tx, original_ty, 0);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if ( !multiTouchSupported )
		{
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				 // This branch switches on the raw action, so any action value other than plain
				 // down, up or move matches no case and is dropped.
				 mRenderer.run_jni(2, (int)event.getX(), (int)event.getY(), 0);
				break;
			case MotionEvent.ACTION_UP:
				mRenderer.run_jni(2, (int)event.getX(), (int)event.getY(), 1);
				break;
			case MotionEvent.ACTION_MOVE:
				mRenderer.run_jni(2, (int)event.getX(), (int)event.getY(), 2);
				break;
			}
		}
		else
		{
			try 
			{
				int action = event.getAction();
				float x,y; 
				int pointerIndex = 0;
			
				// With a single pointer, the index of pointer 0's id is used. With more than one
				// pointer, the index taken from the action bits replaces it.
				pointerIndex =(Integer)m_findPointerIndex.invoke(event,m_getPointerId.invoke(event,0));
				
				// For example, with two pointers and the second going down, action is 0x0105. The
				// mask and shift give index 1, and the action mask below leaves 5.
				if (((Integer)m_getPointerCount.invoke(event)).intValue()>1)
					pointerIndex = (m_ACTION_POINTER_ID_MASK & action) >>> m_ACTION_POINTER_ID_SHIFT;

	            action &= m_ACTION_MASK;
	            
	            // Map pointer down/up (5, 6) onto down/up (0, 1)
	            if (action<7 && action>4)
	            	action -=5;
				
	            switch (action )
	            {
	                case MotionEvent.ACTION_DOWN:
            			// Coordinates are truncated to int before they are passed to native code.
            			x=((Float)m_getX.invoke(event, pointerIndex)).floatValue();
            			y=((Float)m_getY.invoke(event,pointerIndex)).floatValue();
						 mRenderer.run_jni(2, (int)x, (int)y, 0);
	                   break;
	                case MotionEvent.ACTION_UP:
            			x=((Float)m_getX.invoke(event, pointerIndex)).floatValue();
            			y=((Float)m_getY.invoke(event,pointerIndex)).floatValue();
            			mRenderer.run_jni(2, (int)x, (int)y, 1);
	                 	break;
		        	case MotionEvent.ACTION_MOVE:
            			x=((Float)m_getX.invoke(event, pointerIndex)).floatValue();
            			y=((Float)m_getY.invoke(event,pointerIndex)).floatValue();
            			mRenderer.run_jni(2, (int)x, (int)y, 2);
		        	 break;
	            }
			} 
			catch (IllegalArgumentException e) 
			{
				// Reflection failures are printed and the event is dropped, but it still counts as
				// consumed.
				e.printStackTrace();
			}
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e) 
			{
				e.printStackTrace();
			}
			
		}
		
        try 
        {
            // Each touch event blocks the thread delivering it for 32 ms before returning.
            Thread.sleep(32);
        } 
        catch (InterruptedException e) 
        {
             e.printStackTrace();
        }
		// Returning true consumes every event, including those that map to no case.
		return true;
	}


	public void Eula_Is_Accepted()
	{
		// Code 12 runs nativeAcceptEula through the synchronized dispatcher.
		mRenderer.run_jni(12, 0, 0,0);
	}
	
	
}

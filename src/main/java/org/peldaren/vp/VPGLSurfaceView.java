/*
 * Hosts the 3D view: it picks a native OpenGL ES renderer and forwards touch and key input to
 * native code. The constructor tries to build a scale gesture detector through reflection, then
 * loads the ES2 renderer library when EGL reports a matching config, and falls back to the ES1
 * library otherwise. On touch, a pinch that spreads the fingers drives moveForward, and a
 * one-finger drag drives lookAround. Keys are mapped to small integer codes for keyDown and keyUp.
 * The drag position and the pinch flag carry over between touch events.
 */
package org.peldaren.vp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class VPGLSurfaceView extends GLSurfaceView {

	
	
	private final static int KEY_UP=0;
	private final static int KEY_DOWN=1;
	private final static int KEY_LEFT=2;
	private final static int KEY_RIGHT=3;
	private final static int KEY_ADD=4;
	private final static int KEY_SUBTRACT=5;
	private final static int KEY_INSERT=6;
	private final static int KEY_DELETE=7;
	private final static int KEY_PAGEUP=8;
	private final static int KEY_PAGEDOWN=9;
	private final static int KEY_HOME=10;
	private final static int KEY_END=11;
	private final static int KEY_ASTERISK=12;
	private final static int KEY_SLASH=13;
	private final static int KEY_STRAFE_LEFT=14;
	private final static int KEY_STRAFE_RIGHT=15;
	private final static int KEY_SHIFT=16;
	private final static int KEY_CTRL=17;
	private final static int KEY_ALT=18;
	private final static int KEY_JUMP=19;
	
	VPRenderer renderer=null;
	/**
	 * Stays null if any reflective step in the constructor fails, and onTouchEvent checks for null
	 * before using the detector.
	 */
	Object scaleDetector = null;
    Method scaleDetector_onTouchEvent;
    Method scaleDetector_isInProgress;
    Method scaleDetector_getScaleFactor;
	/**
	 * Set while a pinch is running, so that moveForward(0) is sent once when the pinch ends.
	 */
	boolean scaleDetectorWasInProgress = false;
	
    private static native long getGLES1Renderer();
    private static native long getGLES2Renderer();
    private native void moveForward(float amount);
    private native void lookAround(float phi, float theta);
    private native void keyDown(int key);
    private native void keyUp(int key);
    
    float previousX;
    float previousY;

    public VPGLSurfaceView(Context context) {
        super(context);
        try {
        	Class<?> detectorClass = Class.forName("android.view.ScaleGestureDetector");
        	Class<?> listenerClass = Class.forName("android.view.ScaleGestureDetector$OnScaleGestureListener");
        	Class<?> simpleListenerClass = Class.forName("android.view.ScaleGestureDetector$SimpleOnScaleGestureListener");
        	Constructor<?> constructor = detectorClass.getConstructor(Context.class, listenerClass);
			 
			// The detector gets a listener that does nothing. The detector is only polled later
			// for its state and scale factor.
			scaleDetector = constructor.newInstance(context, simpleListenerClass.newInstance());
			scaleDetector_onTouchEvent = detectorClass.getMethod("onTouchEvent", android.view.MotionEvent.class);
			scaleDetector_isInProgress = detectorClass.getMethod("isInProgress");
	        scaleDetector_getScaleFactor = detectorClass.getMethod("getScaleFactor");
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}     
		
		// The ES2 path runs only when EGL offers a matching config. If the reflective call fails,
		// renderer stays null and the ES1 fallback below takes over.
		if(checkGL20Support()) {
	        try {
				GLSurfaceView.class.getMethod(
				        "setEGLContextClientVersion", new Class[] { int.class }
				).invoke(this, new Object[] { 2 });
		        
		        // The library must be loaded before calling the native getGLES2Renderer, which it
		        // provides.
		        System.loadLibrary("vpgles2renderer");
		        renderer=new VPRenderer(getGLES2Renderer());
			} catch (SecurityException | NoSuchMethodException
					| IllegalArgumentException | IllegalAccessException
					| InvocationTargetException e) {
			}
		}
		
        
        if(renderer==null) {
            System.loadLibrary("vpgles1renderer");
	        renderer=new VPRenderer(getGLES1Renderer());
        }
        
        previousX = 0f;
        previousY = 0f;
        // Asks for 5/6/5 bits of red, green and blue, no alpha, a 16-bit depth buffer and no
        // stencil. GLSurfaceView requires the config chooser and the client version to be set
        // before setRenderer.
        setEGLConfigChooser(5,6,5,0,16,0);
		setRenderer(renderer);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(scaleDetector != null) {
			try {
				// Every event is fed to the detector first, so it can track pointers before its
				// state is read below.
				scaleDetector_onTouchEvent.invoke(scaleDetector, e);
				} catch (IllegalArgumentException e1) {
				} catch (IllegalAccessException e1) {
				} catch (InvocationTargetException e1) {
				}
		}
		
		if(!hasFocus()) {
			requestFocus();
		}
		try {
			if(scaleDetector != null && (Boolean) scaleDetector_isInProgress.invoke(scaleDetector)) {
				float scalef = (Float) scaleDetector_getScaleFactor.invoke(scaleDetector);
				// Only spreading the fingers moves forward: a factor of 1.2 sends
				// moveForward(0.2). A factor below 1, from a pinch inward, is ignored.
				if(scalef > 1) {
					moveForward(scalef-1);
				}
				scaleDetectorWasInProgress = true;
			} else {
				if(scaleDetectorWasInProgress) {
					// Sends zero movement once after the pinch ends.
					moveForward(0); 
					scaleDetectorWasInProgress = false;
				}
			
				float x = e.getX();
				float y = e.getY();
				
				// Only ACTION_MOVE turns into a look. Every non-pinch event still updates
				// previousX and previousY, so a drag's first delta is measured from the touch-down
				// point.
				switch(e.getAction()){
				case MotionEvent.ACTION_MOVE:
					float dx = x - previousX;
					float dy = y - previousY;
					
					// From (100,200) to (110,190): dx=10 and dy=-10 give lookAround(10, -10).
					lookAround(-dy, -dx);
			    }
				previousX = x;
			    previousY = y;
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
		// Returns true, so the view goes on receiving the rest of the gesture.
		return true;
	}
	
	/**
	 * Initializes the default display and asks for up to 10 configs with at least 4 bits per
	 * colour channel and the ES2 bit in the attribute named EGL_RENDERABLE_TYPE. It terminates the
	 * display again and reports whether any config matched.
	 */
	private boolean checkGL20Support() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		int EGL_RENDERABLE_TYPE = 0x3040;
		int EGL_OPENGL_ES2_BIT = 4;
		int[] configAttribs =
		{
		    EGL10.EGL_RED_SIZE, 4,
		    EGL10.EGL_GREEN_SIZE, 4,
		    EGL10.EGL_BLUE_SIZE, 4,
		    EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		    EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		egl.eglTerminate(display);
		return (num_config[0] > 0);
	}
	
	/**
	 * Several Android keys can share one code: DPAD_UP, VOLUME_UP and W all give KEY_UP (0).
	 * Unmapped keys give -1.
	 */
	private static int translateKey(int keyCode) {
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_W:
			return KEY_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_S:
			return KEY_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_Q:
			return KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_E:
			return KEY_RIGHT;
		case KeyEvent.KEYCODE_A:
			return KEY_STRAFE_LEFT;
		case KeyEvent.KEYCODE_D:
			return KEY_STRAFE_RIGHT;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return KEY_SHIFT;
		case KeyEvent.KEYCODE_SPACE:
			return KEY_JUMP;
		case KeyEvent.KEYCODE_MINUS:
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
			return KEY_SUBTRACT;
		case KeyEvent.KEYCODE_EQUALS:
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_NUMPAD_ADD:
			return KEY_ADD;
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			return KEY_CTRL;
		default:
			return -1;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = translateKey(keyCode);
		// A mapped key is consumed. Any other key goes to the default handling.
		if(key >= 0) {
			keyDown(key);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = translateKey(keyCode);
		if(key >= 0) {
			keyUp(key);
			return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}
}

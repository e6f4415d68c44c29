/*
 * Connects GLSurfaceView's render-thread callbacks to static native functions. Other threads queue
 * Runnables through addTask, and these run on the GL thread at the start of the next frame. The
 * native init gets the renderer handle lazily, on the first frame, and render is called on every
 * frame after that.
 */
package org.peldaren.vp;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VPRenderer implements GLSurfaceView.Renderer {
	long renderer;
	boolean isLoaded=false;
	
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	Log.d("PeldaRen", "Surface changed: " + width + " x " + height);
        resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
    	// The list is locked while it runs, so tasks added from other threads wait until the drain
    	// and clear are done.
    	synchronized(renderTaskList) {
    		for(Runnable r : renderTaskList)
    			r.run();
    		renderTaskList.clear();
    	}
    		
    	// init runs on the GL thread, once the surface and context exist.
    	if(!isLoaded) {
	        init(renderer);
	        isLoaded=true;
    	}
        render();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("PeldaRen", "GL Version:    "+gl.glGetString(GL10.GL_VERSION));
        Log.d("PeldaRen", "GL Extensions: "+gl.glGetString(GL10.GL_EXTENSIONS));
    }
    
    public VPRenderer(long _renderer) {
    	renderer=_renderer;
    }
    
    public void addTask(Runnable runnable) {
    	synchronized(renderTaskList) {
    		renderTaskList.add(runnable);
    	}
    }

    private ArrayList<Runnable> renderTaskList = new ArrayList<Runnable>();

    private static native void init(long renderer);
    private static native void resize(int width,int height);
    private static native void render();
}

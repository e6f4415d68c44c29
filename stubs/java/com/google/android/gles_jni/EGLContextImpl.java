/*
 * Ignores its handle and throws from getGL, where Android's class returns a GL object.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL context, whose real class needs native GL code that Robolectric
 * cannot load. EGL10 makes one for EGL_NO_CONTEXT; no GL comes from it.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Only display lookup, initialise, config choice and error queries get answers, and those are
 * fixed. Every other EGL call throws UnsupportedOperationException, where Android's driver would
 * act.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver, which Robolectric cannot load (the real class needs native
 * code). It stands ahead of android-all on the test class path, so EGLContext.getEGL() returns it.
 * Its one display offers one config, renderable with OpenGL ES 1 and 2 as on a current device; with
 * the system property vp.egl.es2=false it is a device with ES 1 only, and no ES2 config matches.
 * It makes no surfaces or contexts.
 */
public class EGLImpl implements EGL10 {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final EGLDisplay display = new EGLDisplay() {};
    private final EGLConfig config = new EGLConfig() {};

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        boolean es2 = !"false".equals(System.getProperty("vp.egl.es2"));
        boolean matches = true;
        // Only EGL_RENDERABLE_TYPE with the ES2 bit is checked. Every other attribute matches
        // whatever its value, unlike a real driver, which filters configs on each attribute.
        for(int i = 0; attribList[i] != EGL_NONE; i += 2) {
            if(attribList[i] == EGL_RENDERABLE_TYPE && (attribList[i + 1] & EGL_OPENGL_ES2_BIT) != 0) {
                matches = es2;
            }
        }
        numConfig[0] = matches ? 1 : 0;
        if(matches && configs != null && configSize > 0) {
            configs[0] = config;
        }
        return true;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        // Always reports EGL 1.4, whatever display is passed.
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public int eglGetError() {
        // Always reports success, whatever came before, where a real driver gives the last error.
        return EGL_SUCCESS;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        throw new UnsupportedOperationException();
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        throw new UnsupportedOperationException();
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        throw new UnsupportedOperationException();
    }

    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglGetCurrentSurface(int readDraw) {
        throw new UnsupportedOperationException();
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}

package org.peldaren.vp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the GL view and the download workers.
 */
public class RendererFragment extends Fragment {
    private VPGLSurfaceView glView;
    private static Downloader[] downloaders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        glView = new VPGLSurfaceView(getActivity());
        // Three workers poll the same native queue in parallel. Their loop never returns, so they
        // start once per process, not again when the view or the activity is recreated.
        if(downloaders == null) {
            downloaders = new Downloader[3];
            for(int i = 0; i < 3; i++) {
                downloaders[i] = new Downloader();
            }
        }
        return glView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focusable in touch mode so a tap gives the GL view focus. MainActivity's key handling
        // depends on that focus.
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
    }
    
    public VPGLSurfaceView getGLSurfaceView() {
        return glView;
    }
}

/*
 * Drives MainActivity under Robolectric and checks its effects through the call record kept by the
 * stub Engine. Events from the engine side are fed in through GuiCallbacks, often from other
 * threads, and show only after idle() runs the main looper. Renderer work is played by calling the
 * renderer's methods directly, in place of the GL thread. Layout, menu, dialog, key and touch
 * tests act through the view tree and Robolectric shadows, then read the views or the record.
 */
package org.peldaren.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldaren.vp.engine.Engine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() takes the activity through create, start, resume and visible. The record is cleared
     * after that, so each test compares only the calls it caused itself.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Engine.clearCalls();
    }

    /**
     * Runs every task posted to the main looper within 200 ms of simulated time, including the
     * ones GuiCallbacks posts from other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Plays one GL-thread frame. The tests pass null for the GL argument.
     */
    private void frame() {
        activity.getRenderer().onDrawFrame(null);
    }

    /**
     * Counts live threads by name across the whole JVM, not only those of this activity.
     */
    private static int downloadWorkers() {
        int workers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Downloader Thread")) workers++;
        }
        return workers;
    }

    @Test
    public void startShowsActionBarGlViewAboveChatAndWorldDrawer() {
        start();
        // Recreating the activity must leave the count at 3. The download workers are therefore
        // not started again for each activity instance.
        assertEquals(3, downloadWorkers());
        assertTrue(activity.getSupportActionBar().isShowing());
        View gl = activity.findViewById(R.id.rendererFragment);
        View chat = activity.findViewById(R.id.chatFragment);
        assertTrue(gl instanceof VPGLSurfaceView);
        // The GL view must end above the chat panel, and both must have a real height.
        assertTrue(gl.getBottom() <= chat.getTop() && gl.getHeight() > 0 && chat.getHeight() > 0);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertSame(activity.getWorldList().getAdapter(), drawer.getAdapter());
        controller.recreate();
        assertEquals(3, downloadWorkers());
    }

    @Test
    public void sendChatSendsTextAndClearsFieldButIgnoresEmptyInput() {
        start();
        EditText input = (EditText) activity.findViewById(R.id.chatInput);
        View send = activity.findViewById(R.id.sendButton);
        send.performClick();
        // Pressing Send with an empty field sends nothing to the engine.
        assertEquals(Arrays.asList(), Engine.getCalls());
        input.setText("hello");
        send.performClick();
        assertEquals(Arrays.asList("sendChat hello"), Engine.getCalls());
        assertEquals("", input.getText().toString());
    }

    /**
     * A negative index counts from the end, so -1 is the last child.
     */
    private static TextView child(View parent, int index) {
        ViewGroup group = (ViewGroup) parent;
        return (TextView) group.getChildAt(index < 0 ? group.getChildCount() + index : index);
    }

    @Test
    public void chatFromAnyThreadIsAddedInColourAndScrolledTo() throws Exception {
        start();
        Thread engine = new Thread(() -> {
            // Chat lines come from a thread other than the main one. Twenty lines are enough to
            // overflow the scroll view. The colour 0, 128, 255 becomes 0xFF0080FF: opaque alpha
            // followed by the three bytes.
            for (int i = 0; i < 20; i++) GuiCallbacks.addChat("Bob", "hi " + i, 0, 128, 255, false, false, true);
        });
        engine.start();
        engine.join();
        idle();
        View messages = activity.findViewById(R.id.chatMessages);
        // Each line is shown as the sender, a colon, a tab, then the text.
        assertEquals("Bob:\thi 19", child(messages, -1).getText().toString());
        assertEquals(0xFF0080FF, child(messages, -1).getCurrentTextColor());
        ScrollView scroll = (ScrollView) messages.getParent();
        assertTrue(scroll.getScrollY() > 0);
        // A scrollY equal to the content height minus the viewport height means the view is
        // scrolled to the very bottom.
        assertEquals(messages.getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    @Test
    public void disconnectNoticesAreRedLines() {
        start();
        GuiCallbacks.worldDisconnected();
        GuiCallbacks.universeDisconnected();
        idle();
        View messages = activity.findViewById(R.id.chatMessages);
        assertEquals("VP:\tWorld disconnected", child(messages, 0).getText().toString());
        assertEquals("VP:\tUniverse disconnected", child(messages, 1).getText().toString());
        assertEquals(0xFFFF0000, child(messages, 0).getCurrentTextColor());
        assertEquals(0xFFFF0000, child(messages, 1).getCurrentTextColor());
    }

    @Test
    public void worldListIsSortedByNameUpdatedInPlaceAndHidesZeroCounts() {
        start();
        // Alpha is added after Beta but must sort first, moving Beta to index 1. Alpha's count of
        // 0 is the case where the count is hidden.
        GuiCallbacks.worldList("Beta", 1, 2);
        GuiCallbacks.worldList("Alpha", 1, 0);
        idle();
        WorldList.Item beta = activity.getWorldList().getItems().get(1);
        GuiCallbacks.worldList("Beta", 1, 5);
        idle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        // Updating Beta's count keeps the same Item object and the same row count. The item is
        // changed in place, not added again.
        assertSame(beta, activity.getWorldList().getItems().get(1));
        View alpha = drawer.getAdapter().getView(0, null, drawer);
        View betaRow = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Alpha", child(alpha, 0).getText().toString());
        // A zero count is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, child(alpha, 1).getVisibility());
        assertEquals("Beta", child(betaRow, 0).getText().toString());
        assertEquals("5", child(betaRow, 1).getText().toString());
        assertEquals(View.VISIBLE, child(betaRow, 1).getVisibility());
    }

    @Test
    public void tappingAWorldEntersItOnTheNextFrameBeforeInit() {
        start();
        GuiCallbacks.worldList("Beta", 1, 2);
        GuiCallbacks.worldList("Alpha", 1, 3);
        idle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The tap alone reaches the engine with nothing. enterWorld waits for the next frame, and
        // on that frame it is sent before init and render.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList(), Engine.getCalls());
        frame();
        assertEquals(Arrays.asList("enterWorld Alpha", "init 2", "render"), Engine.getCalls());
    }

    @Test
    public void renderResizesThenInitsOnceWithGles2HandleAndRendersEachFrame() {
        start();
        // The resize is recorded before the first frame. init is sent only on the first frame,
        // with 2 on an ES2-capable config, and each later frame only renders.
        activity.getRenderer().onSurfaceChanged(null, 640, 480);
        frame();
        frame();
        assertEquals(Arrays.asList("resize 640 480", "init 2", "render", "render"), Engine.getCalls());
    }

    @Test
    public void deviceWithoutEs2ConfigGetsGles1LibraryAndHandle() {
        // The stub EGLImpl reads this property while a config is being chosen, which happens
        // during start(). It can therefore be cleared before the frame, and clearing it keeps ES2
        // for the other tests.
        System.setProperty("vp.egl.es2", "false");
        try {
            start();
        } finally {
            System.clearProperty("vp.egl.es2");
        }
        frame();
        // With no ES2 config available, the engine is given 1 instead of 2.
        assertEquals(Arrays.asList("init 1", "render"), Engine.getCalls());
    }

    @Test
    public void toggleChatHidesAndShowsTheChatPanel() {
        start();
        View chat = activity.findViewById(R.id.chatFragment);
        shadowOf(activity).clickMenuItem(R.id.toggleChat);
        assertEquals(View.GONE, chat.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.toggleChat);
        assertEquals(View.VISIBLE, chat.getVisibility());
    }

    @Test
    public void visibilityRowsSendTheirValues() {
        start();
        // Each menu click opens a new dialog, and the latest one gets the click. Rows 0 to 3 send
        // 0, 30, 40 and 50.
        for (int row = 0; row < 4; row++) {
            shadowOf(activity).clickMenuItem(R.id.setVisibility);
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        }
        assertEquals(Arrays.asList("setVisibility 0", "setVisibility 30", "setVisibility 40", "setVisibility 50"),
                Engine.getCalls());
    }

    @Test
    public void backAsksToCloseAndNoKeepsTheApp() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.closing_confirmation_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.closing_confirmation_message), shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    /** Draws the window while time passes, as the display does; the drawer slides in computeScroll. */
    private void showFrames() {
        // Ten rounds of 200 ms idle plus a draw give about two seconds of simulated time, which is
        // enough for the drawer to settle open or closed.
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            idle();
            window.draw(new Canvas(screen));
        }
    }

    @Test
    public void homeButtonOpensAndClosesTheDrawerAboveTheGlView() {
        start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.left_drawer);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        showFrames();
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        // As the last child, the drawer is drawn over the GL view.
        assertSame(drawer, drawerLayout.getChildAt(drawerLayout.getChildCount() - 1));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        showFrames();
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void rotationPutsRendererBesideChatAndBackAbove150dpOfChat() {
        start();
        LinearLayout outer = (LinearLayout) activity.findViewById(R.id.outerLayout);
        View gl = activity.findViewById(R.id.rendererFragment);
        View chat = activity.findViewById(R.id.chatFragment);
        // assertSame below shows that the activity handles the configuration change itself instead
        // of being rebuilt. That is why the views fetched before the rotation are still the ones
        // on screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(activity, controller.get());
        // In landscape the two panels sit side by side, with equal widths and a common top edge.
        assertEquals(LinearLayout.HORIZONTAL, outer.getOrientation());
        assertEquals(gl.getWidth(), chat.getWidth());
        assertEquals(gl.getTop(), chat.getTop());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        assertEquals(LinearLayout.VERTICAL, outer.getOrientation());
        // In portrait the chat panel is 150 dp tall. At density 2.0 that is 300 pixels.
        assertEquals((int) (150 * activity.getResources().getDisplayMetrics().density), chat.getHeight());
        assertTrue(gl.getBottom() <= chat.getTop());
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keysOnGlViewAreMappedAndEnterFocusesChatInput() {
        start();
        View gl = activity.findViewById(R.id.rendererFragment);
        View input = activity.findViewById(R.id.chatInput);
        // Robolectric's Activity.getCurrentFocus answers only what the test sets.
        assertTrue(gl.requestFocus());
        shadowOf(activity).setCurrentFocus(gl);
        // W maps to 0 and VOLUME_DOWN to 1. X sends nothing. Each press is recorded as a key-down
        // and then a key-up.
        press(KeyEvent.KEYCODE_W);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        press(KeyEvent.KEYCODE_X);
        assertEquals(Arrays.asList("keyDown 0", "keyUp 0", "keyDown 1", "keyUp 1"), Engine.getCalls());
        // Enter moves focus into the chat input and is not sent to the engine. Once focus is
        // there, keys stop going to the engine, so the record stays at 4.
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(input.hasFocus());
        shadowOf(activity).setCurrentFocus(input);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, Engine.getCalls().size());
    }

    private static MotionEvent touch(int action, float... xy) {
        // The arguments are x,y pairs, one per pointer, with pointer ids 0 upward. So six values
        // give three pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragLooksAroundAndSpreadingPinchMovesForwardThenStops() {
        start();
        View gl = activity.findViewById(R.id.rendererFragment);
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 195));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 195));
        // The drag moved by +10 in x and -5 in y, and the engine got 5.0 then -10.0.
        assertEquals(Arrays.asList("lookAround 5.0 -10.0"), Engine.getCalls());
        Engine.clearCalls();

        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index is shifted into the action's index bits, marking pointer 1 as the one
        // that went down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        gl.dispatchTouchEvent(touch(secondDown, 100, 100, 100, 300));
        // The gap between the fingers grows from 200 to 300 to 400, which must produce positive
        // moveForward values.
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 400));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 500));
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        gl.dispatchTouchEvent(touch(secondUp, 100, 100, 100, 500));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        List<String> calls = Engine.getCalls();
        // Lifting the second finger ends the pinch with exactly one moveForward 0.0, and it comes
        // last. No lookAround is sent while two fingers are down.
        assertEquals("moveForward 0.0", calls.get(calls.size() - 1));
        assertEquals(1, calls.stream().filter(call -> call.equals("moveForward 0.0")).count());
        // substring(12) skips the 12 characters of "moveForward " to reach the number.
        assertTrue(calls.stream().anyMatch(call -> call.startsWith("moveForward ")
                && Float.parseFloat(call.substring(12)) > 0));
        assertTrue(calls.stream().allMatch(call -> call.startsWith("moveForward ")));
    }
}

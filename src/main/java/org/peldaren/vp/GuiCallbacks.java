/*
 * Lets callers outside the UI reach the main activity. Each method posts a Runnable to a handler,
 * and the Runnable updates the chat fragment or the world list. setMainActivity must run before
 * any posted Runnable executes, since each Runnable dereferences the stored activity.
 */
package org.peldaren.vp;

import android.os.Handler;

public class GuiCallbacks {
  private static MainActivity _mainActivity;
  
  /**
   * Created when the class is initialised, and bound to the looper of that thread.
   */
  private static Handler handler = new Handler();
  
  public static void setMainActivity(MainActivity mainActivity) {
    _mainActivity = mainActivity;
  }
  
  public static MainActivity getMainActivity() {
    return _mainActivity;
  }
  
  public static void addChat(final String username, final String message,
      final int r, final int g, final int b, final boolean bold, final boolean italic, final boolean showName) {
    // Packs an opaque ARGB value: r=0xFF, g=0, b=0 gives 0xFFFF0000.
    final int color = 0xff000000 | (r << 16) | (g << 8) | b;
    handler.post(new Runnable() {
      public void run() {
        _mainActivity.getChatFragment().addChatMessage(username, message, color, bold, italic);
      }
    });
  }
  
  public static void worldList(final String worldName, int status,
      final int userCount) {
    handler.post(new Runnable() {
      public void run() {
        _mainActivity.getWorldList().updateWorld(worldName, userCount);
      }
    });
  }
  
  public static void worldDisconnected() {
    addChat("VP", "World disconnected", 0xFF, 0x00, 0x00, true, true, false);
  }
  
  public static void universeDisconnected() {
    addChat("VP", "Universe disconnected", 0xFF, 0x00, 0x00, true, true, false);
  }
}

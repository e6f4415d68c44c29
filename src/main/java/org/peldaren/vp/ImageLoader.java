/*
 * Decodes an image file into an ARGB pixel array and downsamples large images by powers of two.
 * pixels stays null when decoding fails or the result is still larger than 1024 on a side.
 */
package org.peldaren.vp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageLoader {
  int[] pixels = null;
  
  int width = 0, height = 0;
  
  public ImageLoader(String pathName) {
    Bitmap bitmap = null;
    
    try {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      
      BitmapFactory.decodeFile(pathName, o);
      final int REQUIRED_SIZE = 512;
      int scale = 1;
      // The scale doubles while both halved sides stay at least 512. For 2048x1536, scale 1 passes
      // (1024 and 768), then 2048/4=512 passes but 1536/4=384 fails, so it decodes at scale 2,
      // about 1024x768.
      while(o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
        scale *= 2;
      }
      
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inPurgeable = true;
      o2.inSampleSize = scale;
      bitmap = BitmapFactory.decodeFile(pathName, o2);
      if(bitmap != null) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        
        // On this return width and height stay set while pixels stays null, and the finally block
        // recycles the bitmap.
        if(width > 1024 || height > 1024) {
          return;
        }
        
        pixels = new int[width * height];
        
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        bitmap.recycle();
        bitmap = null;
      }
    } catch(Exception e) {
      Log.e("VP ImageLoader", "Exception while loading image", e);
    } finally {
      if(bitmap != null) {
        bitmap.recycle();
      }
    }
  }
  
  public int getWidth() {
    return width;
  }
  
  public int getHeight() {
    return height;
  }
  
  public int[] getPixels() {
    return pixels;
  }
  
  public void delete() {
    pixels = null;
  }
}

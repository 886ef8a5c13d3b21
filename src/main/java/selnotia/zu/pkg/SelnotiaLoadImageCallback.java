/*
 * Callback through which a background image load returns its bitmap.
 */
package selnotia.zu.pkg;

import android.graphics.Bitmap;

public interface SelnotiaLoadImageCallback
{
   public void loadedImage(Bitmap b);
}

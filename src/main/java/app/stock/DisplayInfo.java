/*
 * Reads the default display's width in pixels into screenWidth once, in the constructor; nothing
 * shown here updates it afterwards.
 */
package app.stock;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayInfo {
    public float screenWidth;
    public DisplayInfo(Context context){
        // Get screen width in pixels
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
    }
}

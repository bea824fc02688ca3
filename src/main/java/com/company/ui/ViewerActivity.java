/*
 * Displays whatever Bitmap was placed in the static bitmap field before the activity started.
 */
package com.company.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.company.R;

public class ViewerActivity extends Activity {
    /**
     * Callers set this before launching; it is shared by every instance, and a null value leaves
     * the image empty.
     */
    public static Bitmap bitmap;
    private ImageView im;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        im = (ImageView)findViewById(R.id.im);

        im.setImageBitmap(bitmap);
    }

}

/*
 * Shows one image full screen: the URL comes from the "imgUrl" extra, and VolleyQueue.getUserImage
 * loads it into the image view.
 */
package com.company.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.company.R;
import com.company.util.VolleyQueue;

public class ImageViewActivity extends Activity {

    private String imgSrcUrl;

    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        // setupUI runs even when there are no extras, and then imgSrcUrl stays null.
        if(getIntent().getExtras() != null){
            if (getIntent().getExtras().containsKey("imgUrl")) {
                imgSrcUrl = getIntent().getExtras().getString("imgUrl");
            }
        } else {
            Toast.makeText(this, "Invalid Request", Toast.LENGTH_LONG).show();
        }

        setupUI();
    }

    private void setupUI(){
        ivImage = (ImageView) findViewById(R.id.image_view_iv_image);
        VolleyQueue.getUserImage(this.getApplicationContext(), ivImage, imgSrcUrl);
    }
}

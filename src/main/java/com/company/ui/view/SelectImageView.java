/*
 * An image view that acts as a photo slot: tapping it opens ImagePickerActivity, and the picked
 * image's thumbnail replaces the camera placeholder. Callbacks reach the picker through static
 * fields on ImagePickerActivity and ViewerActivity, so the slot that opened the picker last owns
 * them. The selected flag separates the placeholder from a picked image. The placeholder swaps to
 * a pressed drawable while touched; setImageBitmap marks a picked image and resetImage clears it.
 */
package com.company.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.company.R;
import com.company.ui.ImagePickerActivity;
import com.company.ui.ViewerActivity;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;

public class SelectImageView extends ImageView {

    public interface ImageChosenListener {
        public void onImageChosen(ChosenImage image);
    };
    public interface NoneImageListener {
        public void onNoneImage();
    };
    private ImageChosenListener listener;
    private ChosenImage chosenImage;
    private Bitmap bitmap;
    /**
     * Both arrays are indexed by size, taken from the size attribute with a default of 1. The size
     * must be 0, 1 or 2 or the image lookup throws.
     */
    private final int[] default_resource = {R.drawable.ic_camera_small, R.drawable.ic_camera, R.drawable.ic_camera_big};
    private final int[] default_pressed_resource = {R.drawable.ic_camera_small_pressed, R.drawable.ic_camera_pressed, R.drawable.ic_camera_big_pressed};
    /**
     * Sent to the picker as the view_index extra; this class only stores it.
     */
    private int viewIndex = 0;
    private boolean mSigingUp = false;
    private NoneImageListener mNoneImageListener = null;
    private int size;
    private boolean selected;
    /**
     * The context must be an Activity, since picker callbacks cast it to post work onto its UI
     * thread.
     */
    public SelectImageView(final Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.DiostingElement);

        size = 1;
        if(ta.hasValue(R.styleable.DiostingElement_size))
            size = ta.getInteger(R.styleable.DiostingElement_size, 1);
        ta.recycle();

        selected = false;
        setImageResource(default_resource[size]);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker(context);
            }
        });
        // Returns false so the touch still reaches the click listener that opens the picker.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(!selected)
                            setImageResource(default_pressed_resource[size]);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(!selected) {
                            setImageResource(default_resource[size]);
                        }
                        break;
                }
                return false;
            }
        });
    }
    public void setIsSigningUp(boolean sigingUp){
        mSigingUp = sigingUp;
    }
    public void showImagePicker(final Context context){
        // These static fields are shared by every instance, so each call replaces the callbacks
        // left by any earlier slot.
        ImagePickerActivity.listener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread: it stores the choice, shows its thumbnail and
                        // then notifies the listener, which can read the choice back through
                        // getChosenImage.
                        SelectImageView.this.chosenImage = chosenImage;
                        bitmap = BitmapFactory.decodeFile(chosenImage.getFileThumbnail().toString());
                        setImageBitmap(bitmap);
                        selected = true;
                        if (listener != null) {
                            listener.onImageChosen(chosenImage);
                        }
                    }
                });
            }

            @Override
            public void onError(String s) {
                Log.e("diosting", s);
            }
        };
        // Lets the picker return this slot to its placeholder on the UI thread.
        ImagePickerActivity.deleteRunner = new Runnable() {
            @Override
            public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetImage();
                    }
                });
            }
        };
        ImagePickerActivity.sigingUp = mSigingUp;
        ImagePickerActivity.noneImageListener = mNoneImageListener;
        // Hands the current bitmap to the viewer; show_tv_viewer is true only when an image is
        // shown.
        ViewerActivity.bitmap = bitmap;
        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra("show_tv_viewer", bitmap != null);
        intent.putExtra("view_index", getViewIndex());
        context.startActivity(intent);
    }
    /**
     * Clears the selection so touches swap placeholder drawables again. Drops the bitmap so the
     * next picker launch reports no image.
     */
    public void resetImage(){
        selected = false;
        setImageResource(default_resource[size]);
        setScaleType(ScaleType.CENTER_INSIDE);
        bitmap = null;
    }
    public void setImageChosenListener(ImageChosenListener listener){
        this.listener = listener;
    }
    public void setNoneImageListener(NoneImageListener listener){
        mNoneImageListener = listener;
    }

    public ChosenImage getChosenImage(){
        return chosenImage;
    }
    public void setViewIndex(int index){
        viewIndex = index;
    }
    public int getViewIndex(){
        return viewIndex;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        setScaleType(ScaleType.CENTER_CROP);
        selected = true;
    }
    public Bitmap getBitmap(){
        return bitmap;
    }
}

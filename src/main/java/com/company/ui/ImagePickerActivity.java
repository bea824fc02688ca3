/*
 * Small chooser screen for one of a user's profile images: it can pick from the gallery, take a
 * photo, open the viewer or delete the image. Picking and capturing are handed to
 * ImageChooserManagerFix, which starts an external activity whose result comes back through
 * onActivityResult. submit then delivers the image to the static listener, and the activity
 * finishes. Deleting either runs the static deleteRunner directly while signing up, or first
 * clears the image field on the server. chooserType and filePath survive recreation through the
 * saved state, so the chooser can be rebuilt when the result arrives in a recreated activity.
 */
package com.company.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.ImageChooserManagerFix;
import com.company.R;
import com.company.ui.view.SelectImageView;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePickerActivity extends Activity {

    /**
     * Request code of the last chooser started; it is saved and restored so
     * reinitializeImageChooser rebuilds the same kind.
     */
    private int chooserType;
    private ImageChooserManagerFix imageChooserManager;
    /**
     * The path returned by choose(), kept so reinitialize can use it after recreation.
     */
    private String filePath;
    private TextView tv_viewer;
    private final String TAG = "lumora_"+getClass().getSimpleName();
    /**
     * Index into fileFieldNames taken from the "view_index" extra; it must be 0 to 4, and 3, for
     * example, selects "file3".
     */
    private int viewIndex;

    private String[] fileFieldNames = {"file", "file1", "file2", "file3", "file4"};

    private boolean showTvViewer;

    /**
     * Starts false and only the permission callbacks change it, so a pick made before the check
     * answers proceeds as if access were granted.
     */
    private boolean permissionDenied = false;

    Uri uri = null;

    /**
     * Static hooks shared with the screen that launches this one; they are read at the moment of
     * use, so they must be set before the user acts.
     */
    public static boolean sigingUp = false;
    public static Runnable deleteRunner;
    public static ImageChooserListener listener;

    /**
     * Called, when not null, before every pick, capture and delete.
     */
    public static SelectImageView.NoneImageListener noneImageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the layout without the viewer and delete actions is used and their
        // listeners are never set.
        showTvViewer = getIntent().getBooleanExtra("show_tv_viewer", false);
        viewIndex = getIntent().getIntExtra("view_index", 0);
        // Restores the state saved by onSaveInstanceState when the activity is recreated, for
        // example while the camera app is in front.
        if(savedInstanceState != null) {
            chooserType = savedInstanceState.getInt("chooser_type");
            filePath = savedInstanceState.getString("file_path");
        }

        // Runs on every creation, including recreation.
        requestPermission();

        if(showTvViewer) {
            setContentView(R.layout.dialog_imagepicker);
        } else {
            setContentView(R.layout.dialog_imagepicker_wo_image);
        }

        if(showTvViewer) {
            findViewById(R.id.tv_viewer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent viewerIntent = new Intent(ImagePickerActivity.this, ViewerActivity.class);
                    startActivity(viewerIntent);
                    // Finishing here hands the screen over to the viewer instead of returning to
                    // this chooser.
                    finish();
                }
            });

            findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteImage();
                }
            });
        }

        findViewById(R.id.tv_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });

        findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("<>사진촬영!","버튼 누름..");
                takePicture();
            }
        });
    }


    /**
     * Asks for camera and external storage access; the answer only toggles permissionDenied, which
     * chooseImage and takePicture read.
     */
    private void requestPermission()
    {
        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permissionDenied = false;
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(ImagePickerActivity.this, "사진 업로드 기능을 위해 권한을 허용해주세요", Toast.LENGTH_LONG).show();
                        permissionDenied = true;
                    }
                })
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    private void deleteImage() {
        if (noneImageListener != null) {
            noneImageListener.onNoneImage();
        }

        // While signing up nothing has been stored on the server yet, so only the local runner is
        // run.
        if (sigingUp) {
            // runOnUiThread runs deleteRunner at once when already on the main thread, where this
            // method and Volley's callbacks run.
            runOnUiThread(deleteRunner);
            finish();
        } else {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "https://lumora.example/app/index.php/users/info/", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("lumora", response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // Only an explicit "updated": true falls through to deleteRunner; false, a
                        // missing key or a body that is not JSON each show a toast and finish
                        // without it.
                        boolean updated = jsonObject.getBoolean("updated");
                        if (!updated) {
                            Util.Toast(ImagePickerActivity.this, "개인정보 변경에 실패했습니다");
                            finish();
                            return;
                        }
                    } catch (JSONException je) {
                        Util.Toast(ImagePickerActivity.this, "실패하였습니다 (" + je.toString() + ")");
                        je.printStackTrace();
                        finish();
                        return;
                    }

                    runOnUiThread(deleteRunner);
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every error path finishes without running deleteRunner; a null
                    // networkResponse means no HTTP reply arrived.
                    if (error != null && error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 401) {
                            Util.Toast(ImagePickerActivity.this, "개인정보 변경에 실패했습니다 (401)");
                        } else {
                            Util.Toast(ImagePickerActivity.this, "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                        }
                    } else {
                        Util.Toast(ImagePickerActivity.this, "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                    }

                    finish();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_token", User.token);
                    // Sends an empty value for this slot's field, so view_index 1, for example,
                    // posts file1="" together with the user token.
                    params.put(fileFieldNames[viewIndex], "");
                    Log.d("lumora", fileFieldNames[viewIndex] + " set to null");

                    return params;
                }
            };

            VolleyQueue.add(ImagePickerActivity.this, stringRequest, TAG);
        }
    }

    /**
     * When permission was denied, asks for it again instead of picking; otherwise it clears the
     * current image through noneImageListener and starts the gallery picker.
     */
    private void chooseImage() {
        if(permissionDenied)
        {
            Toast.makeText(this, "사진 접근 권한이 없습니다, 권한을 허용해 주십시오.", Toast.LENGTH_SHORT).show();
            requestPermission();
        } else {
            if (noneImageListener != null) {
                noneImageListener.onNoneImage();
            }

            // pick from gallery
            chooserType = ImageChooserManager.REQUEST_PICK_PICTURE;
            // A new manager is made for each attempt with the static listener, so the chosen image
            // goes straight to the launching screen.
            imageChooserManager = new ImageChooserManagerFix(this,
                    ImageChooserManager.REQUEST_PICK_PICTURE, "loveYou", true);
            imageChooserManager.setImageChooserListener(listener);
            try {
                filePath = imageChooserManager.choose();
                Log.e("<>filePath:",filePath);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("<>사진불러오기에러1:", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("<>사진불러오기에러2:", ex.getMessage());
            }
        }
    }

    /**
     * Same flow as chooseImage but with the capture request code, so the image comes from the
     * camera app.
     */
    private void takePicture() {
        Log.e("<>사진찍기 수행?","수행은 되는것같음");

        if(permissionDenied)
        {
            Toast.makeText(this, "사진 접근 권한이 없습니다, 권한을 허용해 주십시오.", Toast.LENGTH_SHORT).show();
            requestPermission();
        } else {
            if (noneImageListener != null) {
                noneImageListener.onNoneImage();
                Log.e("<>사진찍기 수행?","noneImageListener");
            }

            // capture with camera
            chooserType = ImageChooserManager.REQUEST_CAPTURE_PICTURE;
            imageChooserManager = new ImageChooserManagerFix(this,
                    ImageChooserManager.REQUEST_CAPTURE_PICTURE, "loveYou", true);
            imageChooserManager.setImageChooserListener(listener);
            Log.e("<>사진찍기 수행?","수행은 되는것같음");
            try {
                filePath = imageChooserManager.choose();
                Log.e("<>찍기 경로", filePath);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("<>사진찍기에러1:", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("<>사진찍기에러1:", e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("<>request",requestCode+"");
        Log.e("<>result",resultCode+"");
        // A cancelled pick or any other request code leaves the activity open, so the user can
        // choose again.
        if (resultCode == Activity.RESULT_OK && (requestCode == ImageChooserManager.REQUEST_PICK_PICTURE
                || requestCode == ImageChooserManager.REQUEST_CAPTURE_PICTURE)) {
            Log.e("<>result","이거맞지?...");
            // The manager is null when the activity was recreated while the external app was open;
            // it is then rebuilt from the saved chooserType and filePath.
            if (imageChooserManager == null) {

                Log.e("<>result","널값이래...");
                reinitializeImageChooser();
            }
            Log.e("<>result","모지...");
            // submit hands the result to the manager, which reports the image through the listener
            // set earlier; the activity then closes.
            imageChooserManager.submit(requestCode, data);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; the chooser is made again from these.
        outState.putInt("chooser_type", chooserType);
        outState.putString("file_path", filePath);
    }

    /**
     * Rebuilds the manager for the saved request type and passes it the earlier filePath.
     */
    private void reinitializeImageChooser() {

        Log.e("<>filePAth",filePath);
        imageChooserManager = new ImageChooserManagerFix(this, chooserType,
                "loveYou", true);
        imageChooserManager.setImageChooserListener(listener);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    public void onDestroy() {
        // Cancels the delete request if it is still pending, so its callbacks do not run after
        // destroy.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

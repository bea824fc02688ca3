/*
 * Tests the profile page's photo slots under Robolectric. A tap on a slot opens
 * ImagePickerActivity, and its album, camera, viewer and delete actions are checked against the
 * slot, ViewerActivity and the users table. Each test starts the main activity for the member from
 * member() and reads slots from page 0. Each upload test waits in stored() for the registration
 * toast before it queries. The camera tests write the picture themselves at the path the capture
 * intent names, then hand the picker its result.
 */
package com.company.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.company.R;
import com.company.Stub;
import com.company.ui.ImagePickerActivity;
import com.company.ui.MainActivity;
import com.company.ui.ViewerActivity;
import com.company.ui.fragment.MyProfileFragment;
import com.company.util.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** J14 profile photos: album and camera through the image chooser, upload, view and delete. */
@RunWith(RobolectricTestRunner.class)
public class SelectImageViewTest {
    private String id;

    /** The device's media scanner, which a camera intent's file goes through: the file keeps its path. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by returning a file Uri for the given path under EXTRA_STREAM, so a
         * caller asking for a scanned file gets the same path back.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * Returning true lets the provider start; the other operations answer null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void member() throws Exception {
        // MediaScanner is registered under the media store's authority before any activity starts,
        // so media calls reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Stub.grantPermissions();
        // id is used for every activity start and table query in the tests.
        id = Stub.register("F", User.STATE_WAITING);
    }

    private SelectImageView photo(MainActivity main, int viewId) {
        // The slot is looked up each time in page 0's current fragment view.
        return ((MyProfileFragment) Stub.page(main, 0)).getView().findViewById(viewId);
    }

    /** A picture as the gallery or the camera leaves it. */
    private static void picture(File to) throws Exception {
        // Parent folders are made first because Files.copy does not create them.
        to.getParentFile().mkdirs();
        // The app's own drawable is copied so the file is an image that can be decoded;
        // REPLACE_EXISTING lets a path be written again.
        Files.copy(Paths.get("src/main/res/drawable/user_waiting.png"), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private String stored(String column) {
        // The registration toast marks the end of the upload; a failing query is rethrown as
        // AssertionError.
        Stub.waitFor(() -> "회원님의 프로필 사진이 등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        try {
            return Stub.value("SELECT " + column + " FROM users WHERE id = ?", id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void albumPhotoIsUploadedRegisteredShownViewedAndDeleted() throws Exception {
        MainActivity main = Stub.main(id);
        SelectImageView im1 = photo(main, R.id.im_1);
        im1.performClick();
        ImagePickerActivity picker = Stub.follow(ImagePickerActivity.class);
        // An empty slot's picker has no viewer option.
        assertNull(picker.findViewById(R.id.tv_viewer));
        Stub.pickFromAlbum(picker, "user_waiting.png");
        assertTrue(picker.isFinishing());
        // im_1 saves into column file1, while im_0 saves into column file in the camera tests.
        String file1 = stored("file1");
        assertNotNull(im1.getBitmap());
        // A thumbnail was made beside the copied image, with the _thumb.jpg suffix.
        assertTrue(im1.getChosenImage().getFileThumbnail().endsWith("_thumb.jpg"));

        // A new main activity for the same member loads the photo back; loading is asynchronous,
        // hence the poll.
        SelectImageView loaded = photo(Stub.main(id), R.id.im_1);
        Stub.waitFor(() -> loaded.getBitmap() != null);
        assertTrue(file1.length() > 0);

        im1.performClick();
        // Now that the slot holds a photo, its picker offers tv_viewer, which opens ViewerActivity
        // showing the slot's bitmap.
        Stub.follow(ImagePickerActivity.class).findViewById(R.id.tv_viewer).performClick();
        ViewerActivity viewer = Stub.follow(ViewerActivity.class);
        assertEquals(im1.getBitmap(), ((android.graphics.drawable.BitmapDrawable) ((ImageView) viewer.findViewById(R.id.im)).getDrawable()).getBitmap());

        im1.performClick();
        ImagePickerActivity delete = Stub.follow(ImagePickerActivity.class);
        delete.findViewById(R.id.tv_delete).performClick();
        // The picker finishes only after the delete completes, so the test polls.
        Stub.waitFor(delete::isFinishing);
        assertNull(im1.getBitmap());
        // Deleting clears the slot's bitmap and leaves file1 empty.
        assertEquals("", Stub.value("SELECT file1 FROM users WHERE id = ?", id));
    }

    @Test
    public void cameraPhotoIsUploadedAndRegistered() throws Exception {
        MainActivity main = Stub.main(id);
        photo(main, R.id.im_0).performClick();
        ImagePickerActivity picker = Stub.follow(ImagePickerActivity.class);
        picker.findViewById(R.id.tv_camera).performClick();
        // The capture is started for a result, and its EXTRA_OUTPUT names the file a camera would
        // write.
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result data is null, so the chooser uses the file at the path saved when the capture
        // started.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(stored("file").length() > 0);
        assertNotNull(photo(main, R.id.im_0).getBitmap());
        // im_0 shows its bitmap and is visible after the upload.
        assertEquals(View.VISIBLE, photo(main, R.id.im_0).getVisibility());
    }

    @Test
    public void cameraPhotoArrivesWhenThePickerWasRecreatedMeanwhile() throws Exception {
        MainActivity main = Stub.main(id);
        photo(main, R.id.im_0).performClick();
        // followed returns the controller, so the picker can be recreated.
        ActivityController<ImagePickerActivity> picker = Stub.followed(ImagePickerActivity.class);
        picker.get().findViewById(R.id.tv_camera).performClick();
        Intent capture = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result goes to the new instance from recreate(); the upload succeeding shows the
        // capture path survived the recreation.
        shadowOf(picker.recreate().get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(stored("file").length() > 0);
    }
}

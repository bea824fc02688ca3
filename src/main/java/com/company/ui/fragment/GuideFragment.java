/*
 * Shows an image chosen from the static User.state and keeps it current while the fragment is
 * started. onCreateView finds the image view and sets it at once. onStart creates a Handler,
 * applies the state again and starts a job that re-posts itself. onStop cancels that job and drops
 * the handler.
 */
package com.company.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.company.R;
import com.company.util.User;

public class GuideFragment extends Fragment {

    private ImageView im_admission;
    private Handler handler;
    /**
     * Holds the most recently posted job, so onStop can cancel exactly the one still pending.
     */
    private Runnable scheduledJob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_guide, null);

        im_admission = (ImageView)view.findViewById(R.id.im_admission);
        im_admission.setVisibility(View.VISIBLE);
        applyUserState();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must exist before polling starts, since every post goes through it.
        handler = new Handler();

        applyUserState();
        invokeDelayedApplyUserState();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(scheduledJob);
        handler = null;
    }

    // Polls the user state every 100 ms while the fragment is started
    private void invokeDelayedApplyUserState(){
        // Each run posts a fresh job and overwrites scheduledJob, so only one job is pending at a
        // time.
        handler.postDelayed(scheduledJob = new Runnable() {
            @Override
            public void run() {
                applyUserState();
                invokeDelayedApplyUserState();
            }
        }, 100);
    }

    private void applyUserState(){
        int image_res;
        switch(User.state){
            case User.STATE_WAITING:
                image_res = R.drawable.user_waiting;

                break;
            case User.STATE_ADMISSION:
                image_res = R.drawable.user_addmission;
                break;
            case User.STATE_REFUSE:
                image_res = R.drawable.user_refuse;
                break;
            // Any unknown state falls back to the waiting image.
            default:
                image_res = R.drawable.user_waiting;
                break;
        }
        im_admission.setImageResource(image_res);
    }

}

/*
 * Hosts the signed-in app's four pages (profile, consultation messages, guide and settings
 * fragments) in a ViewPager with a custom row of TabView icons and an action-bar title that follow
 * the current page. While the activity is started it asks the server every three seconds for the
 * user's approval state and stores it with User.setState. It infers the soft keyboard from changes
 * in the pager's height and tells MessageFragment, and its back handling closes open panels inside
 * the profile, message and settings fragments before the default back action. Pending Volley
 * requests and unfinished AsyncTasks in uploadTasks are cancelled in onDestroy.
 */
package com.company.ui;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.fragment.GuideFragment;
import com.company.ui.fragment.MessageFragment;
import com.company.ui.fragment.MyProfileFragment;
import com.company.ui.fragment.SettingFragment;
import com.company.ui.view.TabView;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {
    public final String TAG = "sampleapp_" + getClass().getSimpleName();
    /**
     * ICON_RESID and TITLE are indexed by page position, so their order must match getItem's
     * switch and each needs an entry for every one of getCount's 4 pages.
     */
    private final int[] ICON_RESID = {
            R.drawable.ic_profile_selector,
            R.drawable.ic_message_selector,
            R.drawable.ic_guide_selector,
            R.drawable.ic_setting_selector,
    };
	private final String[] TITLE = new String[] {
            "내프로필",
			"고객상담",
			"이용안내",
			"환경설정",
	};

    /**
     * Created once in onCreate, and replaced by the pager's restored fragments when the activity
     * is recreated, so onBackPressed and the keyboard handling reach the fragments shown on screen.
     */
    private MyProfileFragment   myProfileFragment;
    private MessageFragment     messageFragment;
    private SettingFragment     settingFragment;
    private GuideFragment       guideFragment;

    /**
     * One view per page, built in onCreate; onPageSelected keeps exactly one of them selected.
     */
    private TabView[] tabViews;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private ViewPager mViewPager;

	/**
	 * Pager height from the first layout pass; 0 means no baseline has been taken yet.
	 */
	private int detect_height;
	/**
	 * 44dp in pixels, set together with the baseline height.
	 */
	private int actionbar_height;

	/**
	 * Null until onCreateOptionsMenu runs; it is handed to MessageFragment's keyboard callbacks.
	 */
	public Menu menu;
	/**
	 * Public list of AsyncTasks; onDestroy cancels each entry that is non-null and not FINISHED.
	 */
	public ArrayList<AsyncTask> uploadTasks;

    private Handler handler;
    /**
     * Holds the most recently posted polling runnable so onStop can remove it from the handler.
     */
    private Runnable scheduledJob;

    private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        // Runs on every creation of the activity, including recreation.
        requestPermission();

		uploadTasks = new ArrayList<>();
		detect_height = 0;

		// Set up the action bar.
        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(TITLE[0]);
            actionBar.setIcon(R.drawable.noicon);
        }

        myProfileFragment = new MyProfileFragment();
        messageFragment = new MessageFragment();
        settingFragment = new SettingFragment();
        guideFragment = new GuideFragment();

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
        SectionsPagerAdapter     mSectionsPagerAdapter = new SectionsPagerAdapter(
                getApplicationContext(), getSupportFragmentManager());
        // Sized from the adapter's count, so there is one tab view per page.
        tabViews = new TabView[mSectionsPagerAdapter.getCount()];

		// Set up the ViewPager with the sections adapter.
        LinearLayout layout_tab = (LinearLayout) findViewById(R.id.layout_tab);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
        for(int i=0; i<mSectionsPagerAdapter.getCount(); i++) {
            // Copied into a final local so each click listener jumps to its own page.
            final int index = i;
            tabViews[i] = new TabView(this, ICON_RESID[i]);
            // Only the first tab starts selected, matching page 0 and TITLE[0] set above.
            tabViews[i].setSelected(i==0);
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(index);
                }
            });
            layout_tab.addView(tabViews[i]);
        }
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setTitle(TITLE[position]);

                for(int i=0; i<tabViews.length; i++)
                    tabViews[i].setSelected(i==position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
                 // Each time a swipe settles, the keyboard is hidden and MessageFragment is told,
                 // whichever page is now shown.
                 if(state == ViewPager.SCROLL_STATE_IDLE) {
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                     if ((imm != null) && (MainActivity.this.getCurrentFocus() != null)) {
                         imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                     }
                     messageFragment.onHideKeyboard(actionBar, menu);
                 }
			}
		});

		// Detects the soft keyboard by comparing the pager height with its initial height
		mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.d("sampleapp", mViewPager.getHeight() + " orgh:" + detect_height + " acth:" + actionbar_height);

				// The first pass records the baseline; later passes compare against it. With a
				// baseline of 1000px and 44dp = 132px, a height of 1132 counts as keyboard hidden,
				// another differing height such as 600 counts as shown, and 1000 changes nothing.
				// Only page 1, MessageFragment, is notified.
				if(detect_height == 0) {
					detect_height = mViewPager.getHeight();
					actionbar_height = (int)dp2px(44);
				}
				else {
					int index = mViewPager.getCurrentItem();

					if (detect_height == mViewPager.getHeight() - actionbar_height) {
						if (index == 1)
							messageFragment.onHideKeyboard(actionBar, menu);
					} else if (detect_height != mViewPager.getHeight()) {
						if (index == 1) {
							messageFragment.onShowKeyboard(actionBar, menu);
						}
					}
				}
			}
		});

        // Created on the main thread, so the polling runnables it posts run there too.
        handler = new Handler();
	}

    private void requestPermission() {
        //퍼미션리스너 설정
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                //권한 요청 거절시 toast를 통한 메세지
                Toast.makeText(MainActivity.this, "뭘거절한거냐: Permission Denied" + deniedPermissions.get(0), Toast.LENGTH_LONG).show();
                for (int i = 0; i < deniedPermissions.size(); i++) {
                    Log.e("<>뭘거절한거지:", deniedPermissions.get(i));
                }
            }
        };

        // Asks for the camera and both external-storage permissions; the outcome comes back
        // through the listener above.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // One check right away, then the repeating chain starts.
        updateApprovalState();
        delayedInvokedUpdaeApprovalState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the pending runnable stops the chain, since each run is what posts the next
        // one.
        handler.removeCallbacks(scheduledJob);
        scheduledJob = null;
    }

    private void delayedInvokedUpdaeApprovalState() {
        // Each run checks, then posts a fresh runnable and stores it in scheduledJob, so checks
        // repeat every 3000 ms until onStop removes the latest one.
        handler.postDelayed(scheduledJob = new Runnable() {
            @Override
            public void run() {
                updateApprovalState();
                delayedInvokedUpdaeApprovalState();
            }
        }, 3000);
    }

    private void updateApprovalState() {
        // When no user is logged in nothing is sent on this tick, but polling keeps running.
        if(User.isLogined(getApplicationContext())) {
            VolleyQueue.add(getApplicationContext(), new StringRequest(Request.Method.POST,
                    "https://api.sampleapp.example/app/index.php/users/check_approval/",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.d("sampleapp", response);
                            try {
                                JSONObject json = new JSONObject(response);
                                // A reply without an integer state toasts; because polling
                                // repeats, a lasting error shows a toast about every three
                                // seconds.
                                int state = json.getInt("state");
                                User.setState(state);
                            } catch (JSONException e) {
                                Util.Toast(getApplicationContext(), "실패하였습니다 (" + e.toString() + ")");
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(error != null && error.networkResponse != null) {
                                Util.Toast(getApplicationContext(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
                            else {
                                Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                            }
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> params = new HashMap<>();
                    // The stored user id is the only parameter the server gets.
                    params.put("id", User.id);
                    return params;
                }
            }, TAG);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the keyboard callbacks can change the menu items.
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
		// Keeps the title in step with a tab chosen through the action bar.
		actionBar.setTitle(TITLE[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * Uses the display density, e.g. 44dp at density 2.0 gives 88.0 pixels.
	 */
	public float dp2px(float dipValue) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
        Context mContext;

		public SectionsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
            mContext = context;
		}

		/**
		 * Returns the instance created in onCreate; a position outside 0..3 yields null.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
            Fragment result = null;
            switch(position) {
                case 0: result = myProfileFragment; break;
                case 1: result = messageFragment; break;
                case 2: result = guideFragment; break;
                case 3: result = settingFragment; break;
            }
			return result;
		}

		/**
		 * super.instantiateItem returns an existing fragment for the position when the manager
		 * holds one, and only otherwise calls getItem.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated the pager shows the fragments it restored, not the
			// ones getItem returns, so the fields are pointed at what it shows.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch(position) {
				case 0: myProfileFragment = (MyProfileFragment) fragment; break;
				case 1: messageFragment = (MessageFragment) fragment; break;
				case 2: guideFragment = (GuideFragment) fragment; break;
				case 3: settingFragment = (SettingFragment) fragment; break;
			}
			return fragment;
		}

		/**
		 * Also sets the size of tabViews and must not exceed the lengths of ICON_RESID and TITLE.
		 */
		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}
	}
	
	@Override
	public void onBackPressed() {
        // On page 0 the panels are checked in a fixed order, from the second hp layout through the
        // private section; the first one open takes the press and the rest are left as they are.
        if(mViewPager.getCurrentItem() == 0) {
            if(myProfileFragment.layout_hp2.getVisibility() == View.VISIBLE) {
                myProfileFragment.layout_hp2.setVisibility(View.GONE);
                return;
            }
            else if(myProfileFragment.layout_hp1.getVisibility() == View.VISIBLE) {
                myProfileFragment.layout_dim.setVisibility(View.GONE);
                myProfileFragment.layout_hp1.setVisibility(View.GONE);
                myProfileFragment.layout_profile.setVisibility(View.VISIBLE);
                myProfileFragment.layout_photo.setVisibility(View.VISIBLE);
                return;
            }
            else if(myProfileFragment.editIntroduce) {
                // updateInfo gets the section's start field and the next section's start field;
                // the section closes only when it returns true, but the press is consumed either
                // way, so a failed save keeps the editor open.
                if(myProfileFragment.updateInfo(myProfileFragment.introduceStartIndex, myProfileFragment.privateStartIndex)) {
                    myProfileFragment.closeIntroduce();
                }
                return;
            }
            else if(myProfileFragment.btn_ok1.getText().equals("확인")) {
                if(myProfileFragment.updateInfo(myProfileFragment.profileStartIndex, myProfileFragment.introduceStartIndex)) {
                    myProfileFragment.closeProfile();
                }
                return;
            }
            else if(myProfileFragment.btn_ok2.getText().equals("확인")) {
                if(myProfileFragment.updateInfo(myProfileFragment.privateStartIndex, myProfileFragment.hpStartIndex)) {
                    myProfileFragment.closePrivate();
                }
                return;
            }
        }
        else if(mViewPager.getCurrentItem() == 1) {
            if(messageFragment.layout_emo.getVisibility() == View.VISIBLE) {
                messageFragment.layout_emo.setVisibility(View.GONE);
                return;
            }
        }
        else if(mViewPager.getCurrentItem() == 3) {
            if (settingFragment.layout_change_pw.getVisibility() == View.VISIBLE) {
                settingFragment.layout_change_pw.setVisibility(View.GONE);
                return;
            } else if (settingFragment.layout_board_read.getVisibility() == View.VISIBLE) {
                settingFragment.layout_board_read.setVisibility(View.GONE);
                return;
            } else if (settingFragment.layout_board_list.getVisibility() == View.VISIBLE) {
                settingFragment.layout_board_list.setVisibility(View.GONE);
                return;
            }
        }
		// Reached when no panel took the press, and always on page 2.
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Also drops pending approval checks, since updateApprovalState queues them under the same
		// TAG.
		VolleyQueue.cancelAll(this, TAG);
		for(int i=0; i<uploadTasks.size(); i++) {
			AsyncTask task = uploadTasks.get(i);
			// cancel(true) lets a running task's thread be interrupted; finished or null entries
			// are skipped.
			if(task != null && task.getStatus() != AsyncTask.Status.FINISHED)
				task.cancel(true);
		}
		super.onDestroy();
	}
}

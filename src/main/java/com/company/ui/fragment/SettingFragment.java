/*
 * Builds a settings screen from two fixed-height lists of tappable rows, a password-change panel
 * and a board reader that opens over the lists. onCreateView inflates the layout, fills two
 * SettingAdapters with Setting rows that each carry an optional click callback, sizes both lists
 * once a hidden sample row has been laid out, and wires the password button to a POST request. The
 * notice and diary rows call initBoard, which labels the board panels, shows the list panel, loads
 * its items with a GET into a new BoardAdapter and, on an item tap, loads that item's body.
 * initBoard and every callback read view fields that onCreateView assigns, so they must only run
 * after onCreateView. The panels open and close purely by switching their visibility.
 */
package com.company.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.IntroActivity;
import com.company.ui.MainActivity;
import com.company.ui.view.ProfileInput;
import com.company.util.KakaoLink;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose view fields are all assigned in onCreateView; the nested adapters and callbacks
 * read them afterwards.
 */
public class SettingFragment extends Fragment
{
	/**
	 * Set from getActivity() in onCreateView, so this fragment must be hosted by MainActivity or
	 * the cast fails.
	 */
	private MainActivity mainActivity;
	private LayoutInflater inflater;
	
	private ListView lv_default;
	private ListView lv_private;
	
	/**
	 * Overlay panel for changing the password; a settings row shows it and a successful change
	 * hides it again.
	 */
	public ScrollView layout_change_pw;
	
	/**
	 * Row modes: only SETTING_MODE_SWITCH rows show the ON/OFF label drawn in
	 * SettingAdapter.setLayout.
	 */
	private final int SETTING_MODE_NORMAL = 0;
	private final int SETTING_MODE_SWITCH = 1; 
	
	public ViewGroup layout_board_list;
	private ListView lv_board;
	public ViewGroup layout_board_read;
	private TextView tv_list_category;
	private TextView tv_read_category;
	private TextView tv_read_title;
	private TextView tv_read_date;
	private TextView tv_read_content;
	private LinearLayout layout_read_reply;

	private TextView btn_write;
	private TextView btn_list;
	
	private ProfileInput et_pw_org;
	private ProfileInput et_pw_new1;
	private ProfileInput et_pw_new2;
	
	/**
	 * Board kinds that initBoard maps to a category title and a request path.
	 */
	private final int BOARD_TYPE_NOTICE = 0;
	private final int BOARD_TYPE_DIARY = 1;
	private final int BOARD_TYPE_VERSIONINFO = 2;
	private final int BOARD_TYPE_CUSTOMER = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated without a parent, so the fragment returns this root and the container attaches
		// it.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_setting, null);
		this.inflater = inflater;
		mainActivity = (MainActivity)getActivity();

		lv_default = (ListView)root.findViewById(R.id.lv_default);
		lv_private = (ListView)root.findViewById(R.id.lv_private);
		
		layout_change_pw = (ScrollView)root.findViewById(R.id.layout_change_pw);

		layout_board_list = (ViewGroup)root.findViewById(R.id.layout_board_list);
		layout_board_read = (ViewGroup)root.findViewById(R.id.layout_board_read);
		
		lv_board = (ListView)root.findViewById(R.id.lv_board);
		tv_list_category = (TextView)root.findViewById(R.id.tv_list_category);
		tv_read_category = (TextView)root.findViewById(R.id.tv_read_category);
		tv_read_title = (TextView)root.findViewById(R.id.tv_read_title);
		tv_read_date = (TextView)root.findViewById(R.id.tv_read_date);
		tv_read_content = (TextView)root.findViewById(R.id.tv_read_content);
		layout_read_reply = (LinearLayout)root.findViewById(R.id.layout_read_reply);

		btn_write = (TextView)root.findViewById(R.id.btn_write);
		btn_list = (TextView)root.findViewById(R.id.btn_list);
		// Both board buttons use the shared touch feedback from Util; their click actions are set
		// later in initBoard.
		btn_write.setOnTouchListener(Util.getHexagonTouchListener(getActivity()));
		btn_list.setOnTouchListener(Util.getHexagonTouchListener(getActivity()));
		
        SettingAdapter defaultSettingAdapter = new SettingAdapter(getActivity());
        // Adapter order decides row order on screen; this first row only shows a toast.
        defaultSettingAdapter.add(new Setting("버전정보", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				Toast.makeText(getActivity(), "만드는 중입니다. 기다려주세요. ^^:", Toast.LENGTH_SHORT).show();
			}
        }));
        // Opens the notice board panel through initBoard, then shows a toast as well.
        defaultSettingAdapter.add(new Setting("공지사항", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				initBoard(BOARD_TYPE_NOTICE);
				Toast.makeText(getActivity(), "만드는 중입니다. 기다려주세요. ^^:", Toast.LENGTH_SHORT).show();
			}
        }));
        defaultSettingAdapter.add(new Setting("다이어리", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				initBoard(BOARD_TYPE_DIARY);
				Toast.makeText(getActivity(), "만드는 중입니다. 기다려주세요. ^^:", Toast.LENGTH_SHORT).show();
			}
        }));
        lv_default.setAdapter(defaultSettingAdapter);
        
        SettingAdapter privateSettingAdapter = new SettingAdapter(getActivity());
        // Shows the password panel, focuses the old-password field and forces the soft keyboard
        // open so the user can type at once.
        privateSettingAdapter.add(new Setting("비밀번호 변경", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				layout_change_pw.setVisibility(View.VISIBLE);
				et_pw_org.requestFocus();
			    // The input manager may be null, so the keyboard is only toggled when it exists.
			    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    if(imm != null)
			    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
        }));
        // No listener: tapping this row only flips its in-memory checked flag and redraws ON/OFF;
        // nothing else is stored or sent.
        privateSettingAdapter.add(new Setting("푸시알림", SETTING_MODE_SWITCH, false, null));
        privateSettingAdapter.add(new Setting("질문과답변", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				Toast.makeText(getActivity(), "만드는 중입니다. 기다려주세요. ^^:", Toast.LENGTH_SHORT).show();
			}
        }));
        // Builds one metadata map per platform (OS, device type, install and launch addresses) and
        // hands them to the link helper to send an invitation.
        privateSettingAdapter.add(new Setting("친구초대", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
            @Override
            public void onClick() {
                try {

                    Context context = getActivity();

                    // 전송 매개변수를 담을 컨테이너
                    ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

                    // 디바이스 환경(os, devicetype)별 설치 및 실행 경로
                    Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
                    // Each map lists the same four keys; the helper receives both maps together in
                    // metaInfoArray.
                    metaInfoAndroid.put("os", "android");
                    metaInfoAndroid.put("devicetype", "phone");
                    metaInfoAndroid.put("installurl", "market://details?id=com.sampleapp");
                    metaInfoAndroid.put("executeurl", "sampleapp://invite");

                    Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
                    metaInfoIOS.put("os", "ios");
                    metaInfoIOS.put("devicetype", "phone");
                    metaInfoIOS.put("installurl", "미정");
                    metaInfoIOS.put("executeurl", "sampleapp://invite");

                    metaInfoArray.add(metaInfoAndroid);
                    metaInfoArray.add(metaInfoIOS);

                    // The package name and the installed version name are read here;
                    // getPackageInfo throws if the package is not found, which the catch below
                    // absorbs.
                    String appId = "http://sampleapp.example/";
                    String appVer = context.getPackageName();
                    String appVer2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                    // When no app can handle the link, a toast explains it and the method returns
                    // before anything is sent.
                    KakaoLink kakaoLink = KakaoLink.getLink(getActivity().getApplicationContext());
                    // 카카오링크 사용이 가능한지 체크
                    if (!kakaoLink.isAvailableIntent()) {
                        Util.Toast(getActivity(), "카카오톡이 설치되어있지 않습니다");
                        return;
                    }

                    // Argument order matters to openKakaoAppLink: activity, address, message,
                    // package name, version name, app name, encoding, platform metadata.
                    kakaoLink.openKakaoAppLink(
                            getActivity(),
                            appId,
                            "오늘의 소개팅",
                            appVer,
                            appVer2,
                            "오늘의 소개팅",
                            "UTF-8",
                            metaInfoArray
                    );
                } catch (Exception e) {
                    // Any failure while building or sending the invite is only printed; the user
                    // sees no message.
                    e.printStackTrace();
                }
            }
        }));
		// Shows a toast, clears the user session through User.logout, opens IntroActivity and
		// finishes this activity so Back cannot return to it.
		privateSettingAdapter.add(new Setting("회원탈퇴", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				Toast.makeText(getActivity(), "회원탈퇴가 되었습니다.", Toast.LENGTH_LONG).show();
				User.logout();
				startActivity(new Intent(getActivity(), IntroActivity.class));
				getActivity().finish();
			}
        }));
		// Same exit path as the row above without the toast: log out, open IntroActivity, finish
		// the host activity.
		privateSettingAdapter.add(new Setting("로그아웃", SETTING_MODE_NORMAL, false, new OnSettingClickListener() {
			@Override
			public void onClick() {
				User.logout();
				startActivity(new Intent(getActivity(), IntroActivity.class));
				getActivity().finish();
			}
        }));
        lv_private.setAdapter(privateSettingAdapter);
        
        // 항목 하나의 높이를 재서 두 리스트의 높이를 항목 수에 맞춘다
        View defaultView = inflater.inflate(R.layout.item_setting, null);
        // The sample row is added invisibly so it gets measured and laid out without being seen;
        // its height drives the list heights below.
        root.addView(defaultView);
        defaultView.setVisibility(View.INVISIBLE);
        defaultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			public void onGlobalLayout() {
            	ViewGroup.LayoutParams lp = lv_default.getLayoutParams();
            	// Height is n rows plus a 1-pixel gap between neighbours; for a 100 px row and 3
            	// items this gives 101*3-1 = 302 px.
            	lp.height = (defaultView.getHeight() + 1) * defaultSettingAdapter.getCount() - 1;
            	lv_default.setLayoutParams(lp);

        		lp = lv_private.getLayoutParams();
            	lp.height = (defaultView.getHeight() + 1) * privateSettingAdapter.getCount() - 1;
            	lv_private.setLayoutParams(lp);
            	
            	// After measuring, the sample row is set GONE so it takes no space, and the
            	// listener is removed so the sizing runs only once.
            	defaultView.setVisibility(View.GONE);
                defaultView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
		
		// 비밀번호 변경
		et_pw_org = (ProfileInput)root.findViewById(R.id.et_pw_org);
		et_pw_new1 = (ProfileInput)root.findViewById(R.id.et_pw_new1);
		et_pw_new2 = (ProfileInput)root.findViewById(R.id.et_pw_new2);
		et_pw_org.setEditTextEnabled(true);
		et_pw_new1.setEditTextEnabled(true);
		et_pw_new2.setEditTextEnabled(true);
		
		TextView btn_change_pw = (TextView)root.findViewById(R.id.btn_change_pw);
		btn_change_pw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// pw_org and pw_new1 are final because getParams below reads them when the request
				// body is built.
				final String pw_org = et_pw_org.getText().toString();
				final String pw_new1 = et_pw_new1.getText().toString();
				String pw_new2 = et_pw_new2.getText().toString();
				
				// Checks run in order and stop at the first failure: old password at least 4
				// characters, new password at least 4, then confirmation equal; an empty field
				// fails the length check.
				if(pw_org.length() < 4)
				{
					Util.Toast(getActivity(), "기존 비밀번호를 4글자 이상 입력해주세요");
				}
				else if(pw_new1.length() < 4)
				{
					Util.Toast(getActivity(), "새로운 비밀번호를 4글자 이상 입력해주세요");
				}
				else if(pw_new1.equals(pw_new2) == false)
				{
					Util.Toast(getActivity(), "비밀번호확인이 일치하지 않습니다");
				}
				else
				{
					// POST whose body comes from getParams; the success listener expects a JSON
					// object with a boolean "updated".
					StringRequest sr = new StringRequest(Request.Method.POST, "https://sampleapp.example/app/index.php/users/set_password/", new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							Log.d("sampleapp", s);

							try {
								JSONObject result = new JSONObject(s);
								// A missing or non-boolean "updated" throws JSONException and ends
								// in the failure toast below.
								boolean updated = result.getBoolean("updated");

								if(updated == true)
								{
									Util.Toast(getActivity(), "비밀번호가 변경되었습니다");
									layout_change_pw.setVisibility(View.GONE);
									et_pw_org.setText("");
									et_pw_new1.setText("");
									et_pw_new2.setText("");
								}
								else
								{
									Util.Toast(getActivity(), "기존 비밀번호가 일치하지 않습니다");
								}
							} catch (JSONException e) {
								Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
                            // A null error or one without a network response is treated as a
                            // connection problem; otherwise the HTTP status picks the message.
                            if(error == null || error.networkResponse == null) {
                                Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                            } else {
                                // Status 400 is reported as a wrong old password; any other status
                                // is shown with its number.
                                if(error.networkResponse.statusCode == 400)
                                    Util.Toast(getActivity(), "기존 비밀번호가 일치하지 않습니다 (400)");
                                else
                                    Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
						};
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							params.put("id", User.id);
							params.put("old_password", pw_org);
							params.put("new_password", pw_new1);
							params.put("user_token", User.token);
							return params;
						}
					};

					// Queued through VolleyQueue under the host activity's TAG.
					VolleyQueue.add(getActivity(), sr, mainActivity.TAG);
				}
			}
		});
		
		return root;
	}
	
	/**
	 * Opens the board list panel for one board type, resets its buttons and starts loading the
	 * list; a new BoardAdapter is made on each call, so earlier items never carry over.
	 */
	private void initBoard(int boardType)
	{
		String categoryName = null;
		String url = null;
		
		{
			// Default button setup for every type: the left button reads as back and hides the
			// list panel, and replies are hidden; only the customer branch overrides both.
			btn_write.setText("이전");
			btn_write.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					layout_board_list.setVisibility(View.GONE);
				}
			});
			
			layout_read_reply.setVisibility(View.GONE);
		}
		
		// Type picks the title and request path; a type outside the four constants leaves both
		// null.
		if(boardType == BOARD_TYPE_NOTICE)
		{
			categoryName = "공지사항";
			url = "/board/notice/";
		}
		else if(boardType == BOARD_TYPE_DIARY)
		{
			categoryName = "다이어리";
			url = "/board/diary/";
		}
		else if(boardType == BOARD_TYPE_VERSIONINFO)
		{
			categoryName = "버전정보";
			url = "/board/version_info_android/";
		}
		else if(boardType == BOARD_TYPE_CUSTOMER)
		{
			categoryName = "질문과답변";
			// The customer board path carries the user id and token as query parameters; its
			// button changes to a write button and the reply area is shown.
			url = "/board/customer/me/?user_id=" + User.id + "&user_token=" + User.token;
			
			btn_write.setText("작성");
			btn_write.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					
				}
			});
			
			layout_read_reply.setVisibility(View.VISIBLE);
		}
		
		tv_list_category.setText(categoryName);
		tv_read_category.setText(categoryName);
		layout_board_list.setVisibility(View.VISIBLE);
		
		// finalUrl copies url because the nested click listener needs an effectively final value
		// to build the detail path.
		final BoardAdapter boardAdapter = new BoardAdapter(getActivity());
		final String finalUrl = url;
		// The list is only fetched for non-customer boards; for the customer board the new adapter
		// stays empty.
		if(boardType != BOARD_TYPE_CUSTOMER)
		{
			StringRequest sr = new StringRequest(Request.Method.GET, "https://sampleapp.example/app/index.php" + url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					
					// Volley delivers responses after this method has returned, so by then
					// lv_board already holds the adapter set further down and the check below can
					// compare against it.
					Log.d("sampleapp", s);
					// a list answered after another board was opened is not shown any more
					if (lv_board.getAdapter() != boardAdapter) return;
					
					try {
						JSONObject result = new JSONObject(s);
						// Each item must have idx, nick, subject and date strings; a missing key
						// throws and stops parsing, leaving the items added so far.
						JSONArray boards = result.getJSONArray("items");
						for(int i=0; i<boards.length(); i++)
						{
							JSONObject board = boards.getJSONObject(i);
							String idx = board.getString("idx");
							// The nick value is read but not kept, so it only makes the key
							// required.
							board.getString("nick");
							String subject = board.getString("subject");
							String date = board.getString("date");
							boardAdapter.add(new Board(idx, subject, date));
						}

						// The item click handler is attached only after the whole list parsed; it
						// reads its Board from this call's adapter by position.
						lv_board.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								layout_board_read.setVisibility(View.VISIBLE);

								Board board = boardAdapter.getItem(position);
								tv_read_title.setText(board.getTitle());
								tv_read_date.setText(board.getDate());
								// The body is cleared first so the previous post's content does
								// not show while the new one loads.
								tv_read_content.setText("");

								// Detail path is the board path plus idx and a slash; for the
								// notice board and idx "12" it becomes /board/notice/12/.
								StringRequest sr = new StringRequest(Request.Method.GET, "https://sampleapp.example/app/index.php" + finalUrl + board.getIdx() + "/", new Response.Listener<String>() {
									@Override
									public void onResponse(String s) {

										Log.d("sampleapp", s);

										String content = null;
										try {
											JSONObject result = new JSONObject(s);
											content = result.getString("content");
										} catch (JSONException e) {
											Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
											e.printStackTrace();
										}

										if (content != null) {
											// Content is rendered as HTML; if parsing failed,
											// content stays null and the text stays empty.
											tv_read_content.setText(Html.fromHtml(content));
										}

										// LinkMovementMethod makes links inside the rendered HTML
										// clickable.
										tv_read_content.setMovementMethod(LinkMovementMethod.getInstance());
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
                                        if(error == null || error.networkResponse == null) {
                                            Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                                        } else {
                                            if (error.networkResponse.statusCode == 401)
                                                Util.Toast(getActivity(), "공지사항 조회에 실패했습니다 (401)");
                                            else
                                                Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                                        }
									}
								});

								// The MainActivity cast assumes the fragment is still attached;
								// the request uses the same queue tag as the others.
								VolleyQueue.add(getActivity(), sr, ((MainActivity)getActivity()).TAG);
							}
						});
					} catch (JSONException e) {
						Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
                    if(error == null || error.networkResponse == null) {
                        Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                    } else {
                        if (error.networkResponse.statusCode == 401)
                            Util.Toast(getActivity(), "게시판 조회에 실패했습니다");
                        else
                            Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                    }
				};
			});

			VolleyQueue.add(getActivity(), sr, ((MainActivity) getActivity()).TAG);
		}
		// Set after the request is queued but before its response arrives, which is what the
		// adapter check in the list callback relies on.
		lv_board.setAdapter(boardAdapter);
		
		// The list button only hides the reading panel, going back to the board list beneath it.
		btn_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_board_read.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Holds one board entry as parsed from the list response; idx is kept as a string and appended
	 * directly to the detail path.
	 */
	private class Board
	{
		private String idx;
		private String title;
		private String date;

		public Board(String idx, String title, String date)
		{
			this.idx = idx;
			this.title = title;
			this.date = date;
		}

		public String getIdx()
		{
			return idx;
		}

		public String getTitle()
		{
			return title;
		}

		public String getDate()
		{
			return date;
		}
	}

	/**
	 * Adapter for board entries that reuses recycled rows through a BoardViewHolder kept in the
	 * row's tag.
	 */
	private class BoardAdapter extends ArrayAdapter<Board>
	{
		private LayoutInflater inflater = null;
		
		public BoardAdapter(Context context)
		{
			super(context, R.layout.item_board);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			View v = convertview;
			final BoardViewHolder holder;
			
			// A new row is inflated and its views looked up once; a recycled row gets its holder
			// back from the tag.
			if(v == null)
			{
				holder = new BoardViewHolder();

				v = inflater.inflate(R.layout.item_board, null);
				holder.layout_item_board = (LinearLayout)v.findViewById(R.id.layout_item_board);
				holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) v.findViewById(R.id.tv_date);
				
				v.setTag(holder);
			}
			else
				holder = (BoardViewHolder) v.getTag();
			
			Board board = getItem(position);
			holder.tv_title.setText(board.getTitle());
			holder.tv_date.setText(board.getDate());
			
			return v;
		}
	}
	
	/**
	 * Caches the views of one board row so getView avoids repeated findViewById calls.
	 */
	private class BoardViewHolder
	{
		public LinearLayout layout_item_board;
		public TextView tv_title;
		public TextView tv_date;
	}
	
	/**
	 * Callback a Setting row runs after a completed tap; it is null for rows that only toggle.
	 */
	private interface OnSettingClickListener
	{
		public void onClick();
	}

    /**
     * One settings row: its label, its mode, an on/off flag that each tap flips, and an optional
     * tap callback.
     */
    private class Setting
    {
    	private String setting_name = "";
    	private int setting_mode = SETTING_MODE_NORMAL;
    	private boolean setting_checked = false;
    	private OnSettingClickListener setting_listener; 
    	
    	public Setting(String setting_name, int setting_mode, boolean setting_checked, OnSettingClickListener setting_listener)
    	{
    		this.setting_name = setting_name;
    		this.setting_mode = setting_mode;
    		this.setting_checked = setting_checked;
    		this.setting_listener = setting_listener;
    	}
    	
    	public String getSettingName()
    	{
    		return this.setting_name;
    	}
    	
    	public int getSettingMode()
    	{
    		return this.setting_mode;
    	}

    	public void setSettingChecked(boolean setting_checked)
    	{
    		this.setting_checked = setting_checked;
    	}
    	
    	public boolean getSettingChecked()
    	{
    		return this.setting_checked;
    	}

    	public OnSettingClickListener getSettingListener()
    	{
    		return this.setting_listener;
    	}
    }
    
    /**
     * Adapter for settings rows; each getView call binds the row's texts and attaches a fresh
     * touch listener bound to that position's Setting.
     */
    private class SettingAdapter extends ArrayAdapter<Setting>
	{
		private LayoutInflater inflater = null;
		
		public SettingAdapter(Context context)
		{
			super(context, R.layout.item_setting);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			View v = convertview;
			final SettingViewHolder holder;
			
			if(v == null)
			{
				holder = new SettingViewHolder();

				v = inflater.inflate(R.layout.item_setting, null);
				holder.tv_setting_name = (TextView) v.findViewById(R.id.tv_setting_name);
				holder.tv_setting_switch = (TextView) v.findViewById(R.id.tv_setting_switch);
				
				v.setTag(holder);
			}
			else
				holder = (SettingViewHolder) v.getTag();
			
			final Setting setting = getItem(position);
			setLayout(setting, holder);
			
			// The touch listener is replaced on each bind, so a recycled row always acts on the
			// Setting it currently shows.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					boolean isEventProcessed = false;

					int action = event.getAction();

					// Returning true on ACTION_DOWN is what makes the view keep receiving the
					// later UP or CANCEL events of that gesture.
					if(action == MotionEvent.ACTION_DOWN)
					{
						holder.tv_setting_name.setTextColor(getResources().getColor(R.color.diosting_red));

						isEventProcessed = true;
					}
					else if(action == MotionEvent.ACTION_UP)
					{
						holder.tv_setting_name.setTextColor(Color.BLACK);

						// Every row flips its checked flag on release, not only switch rows, but
						// the ON/OFF label is shown only for switch mode; notifyDataSetChanged
						// redraws the label.
						setting.setSettingChecked(!setting.getSettingChecked());
						notifyDataSetChanged();
						
						OnSettingClickListener setting_listener = setting.getSettingListener();
						if(setting_listener != null) 
						{
							setting_listener.onClick();
						}
					}
					else if(action == MotionEvent.ACTION_CANCEL)
					{
						holder.tv_setting_name.setTextColor(Color.BLACK);

						// A cancelled gesture, for example when the list starts scrolling, only
						// restores the colour and never runs the callback.
						isEventProcessed = false;
					}

					return isEventProcessed;
				}
			});

			
			return v;
		}
		
		/**
		 * Binds a Setting into its holder: the name, and for switch rows an ON label in the
		 * highlight colour or an OFF label in gray.
		 */
		private void setLayout(Setting setting, SettingViewHolder viewHolder) {
			viewHolder.tv_setting_name.setText(setting.getSettingName());
			// Non-switch rows use GONE, so the switch label takes no space in their layout.
			viewHolder.tv_setting_switch.setVisibility(setting.getSettingMode() == SETTING_MODE_SWITCH ? View.VISIBLE : View.GONE);
			viewHolder.tv_setting_switch.setText(setting.getSettingChecked() ? "ON" : "OFF");
			viewHolder.tv_setting_switch.setTextColor(getResources().getColor(setting.getSettingChecked() ? R.color.diosting_red : R.color.diosting_gray));
		}
	}
	
    /**
     * Caches the name and switch label views of one settings row.
     */
    private class SettingViewHolder
    {
    	public TextView tv_setting_name;
    	public TextView tv_setting_switch;

    	public SettingViewHolder()
    	{
    		
    	}
    }
}

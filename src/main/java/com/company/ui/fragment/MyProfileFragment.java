/*
 * Shows and edits the signed-in user's profile on one screen: a public profile section, a
 * free-text introduction, a private section, a phone number and five photo slots. onCreateView
 * binds the views, indexes the fifteen inputs and wires their pickers through initProfileInputs.
 * It then calls retrieveUserInfo, which fills the inputs from the server asynchronously. The
 * inputs array, inputResIds and fieldNames are parallel, and the start-index fields cut them into
 * contiguous ranges that setEditable and updateInfo walk; each confirm button switches its range
 * between read-only and editable by its label text. Photo picks and the multi-step phone change
 * flow each end in a POST to the same user info endpoint, and failed saves reload the stored
 * values.
 */
package com.company.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.IntroActivity;
import com.company.ui.Join4Activity;
import com.company.ui.MainActivity;
import com.company.ui.dialog.DatePickerDialog;
import com.company.ui.dialog.ListDialog;
import com.company.ui.dialog.ListDialog.OnItemClickListener;
import com.company.ui.dialog.SelectCityDialog;
import com.company.ui.dialog.SelectCityDialog.OnOkClickListener;
import com.company.ui.view.ProfileInput;
import com.company.ui.view.ProfileInputEmail;
import com.company.ui.view.SelectImageView;
import com.company.ui.view.SelectImageView.ImageChosenListener;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.Util.ImageUploadListener;
import com.company.util.VolleyQueue;
import com.kbeanie.imagechooser.api.ChosenImage;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.datepicker.DatePicker;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends Fragment {
	/**
	 * Overlay shown behind the phone change panels; changeHP1 sizes it to layout_profile, and the
	 * close and verify paths hide it again.
	 */
	public View layout_dim;
	public ViewGroup layout_profile;
	public ViewGroup layout_private;
	public ViewGroup layout_photo;
	public ViewGroup layout_hp1, layout_hp2;
	
	private ImageView im_person;
	/**
	 * When true, the first confirm button saves only the introduction range and then reopens the
	 * profile section; closeIntroduce resets it to false.
	 */
	public boolean editIntroduce;
	public ViewGroup padding;
	
	public TextView btn_ok1, btn_ok2;
	
	/**
	 * Boundaries into inputs and fieldNames, computed in onCreateView from inputResIds: profile
	 * runs from 0 up to introduceStartIndex (job through school), the introduction is its own
	 * index, private runs from privateStartIndex up to hpStartIndex (nick, sex, birthday, email),
	 * and hp is the last entry. With the current array these are 0, 9, 10 and 14.
	 */
	public int introduceStartIndex, privateStartIndex, profileStartIndex;
	public int hpStartIndex;
	
	private ScrollView sv_profile;

	private SelectImageView[] selectImageViews;
	private int[] selectImageViewResIds = new int[] { 
			R.id.im_0, R.id.im_1, R.id.im_2, R.id.im_3, R.id.im_4 
	};
	
	/**
	 * Server field names for the photo slots, parallel to selectImageViewResIds, so slot 0 is
	 * saved as "file" and slot 2 as "file2".
	 */
	private String[] fileFieldNames = new String[] { 
			"file", "file1", "file2", "file3", "file4" 
	};
	
	private List<Integer> inputResIdsList;
	private ProfileInput et_job, et_salary, et_hobby, et_height, et_blood,
			et_religion, et_area, et_career, et_school, et_introduce,
			et_sex, et_birthday;
	private ProfileInput et_hp;
	private ProfileInputEmail et_email;
	
	/**
	 * Order matters: inputs, fieldNames and every range cut by the start indices follow this
	 * order. Adding or moving an id needs the same change in fieldNames and may shift the section
	 * boundaries.
	 */
	private Integer[] inputResIds = { R.id.et_job, R.id.et_salary, R.id.et_hobby, R.id.et_height,
			R.id.et_blood, R.id.et_religion, R.id.et_area, R.id.et_career,
			R.id.et_school, R.id.et_introduce, R.id.et_nick, R.id.et_sex,
			R.id.et_birthday, R.id.et_email, R.id.et_hp };
	
	/**
	 * Parallel to inputResIds; entry i is both the JSON key read in retrieveUserInfo and the form
	 * key sent by updateInfo for inputs[i].
	 */
	private String[] fieldNames = new String[] { "job", "salary", "hobby", "height", "blood", "religion", "area", "career", "school", "introduce", "nick", "sex", "birthday", "email", "hp" };
	private ProfileInput[] inputs;

	private final String[] jobs = new String[] { "학생", "회사원", "공무원", "외국계기업", "연구원", "의료직", "법률", "디자이너", "서비스업", "제조업", "영업직", "자영업", "언론", "금융", "강사", "군인", "기타" };
	private final String[] salarys = new String[] { "없음", "2000만원 미만", "2000만원 이상", "3000만원 이상", "4000만원 이상", "5000만원 이상", "6000만원 이상", "7000만원 이상", "8000만원 이상", "9000만원 이상", "1억 이상", "2억 이상", "3억 이상" };
	/**
	 * Server values for the salary labels at the same position; the lookup goes both ways by
	 * index, so a stored 3000 is found at position 3 and shown as salarys[3], and picking
	 * salarys[3] sends 3000 back.
	 */
	private final Integer[] real_salarys = new Integer[] { 0, 1999, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000, 30000 };
	private final String[] hobbies = new String[] { "여행", "사진", "요리", "스포츠", "독서", "악기연주", "음악감상", "노래", "춤", "미술", "외국어", "게임", "기타" };
	private final String[] bloods = new String[] { "O형", "A형", "B형", "AB형" };
	private final String[] careers = new String[] { "고졸", "대학교 (재학)", "대학교 (졸업)", "대학교 (중퇴)", "대학원 (재학)", "대학원 (중퇴)", "대학원 (졸업)", "박사" };
	private final String[] religions = new String[] { "불교", "천주교", "기독교", "홍서교", "무교", "기타" };
	private final String[] sexs = new String[] { "남자", "여자" };
	
	/**
	 * Height picker labels, built in the retrieveUserInfo response once the stored sex is known;
	 * null until that response arrives.
	 */
	private String[] heights;
	
	/**
	 * Date seeded into the birthday picker: today at view creation, then the last date picked.
	 * month is zero-based, as Calendar and the picker give it.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Year last picked in the birthday dialog, used by updateInfo for the age limit; only the
	 * picker assigns it.
	 */
	private int selected_year;
	
	/**
	 * Builds the view in the order the rest depends on: views and photo listeners first, then
	 * inputs and their index ranges, then every input made read-only. Next initProfileInputs
	 * resolves the named fields, and only then does retrieveUserInfo start, since its asynchronous
	 * response writes into those fields. The two confirm buttons get hexagon touch feedback and
	 * click handlers that either open a section or save and close it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile, null);

		layout_profile = (ViewGroup) root.findViewById(R.id.layout_profile);
		layout_private = (ViewGroup) root.findViewById(R.id.layout_private);
		layout_photo = (ViewGroup) root.findViewById(R.id.layout_photo);
		layout_hp1 = (ViewGroup) root.findViewById(R.id.layout_hp1);
		layout_hp2 = (ViewGroup) root.findViewById(R.id.layout_hp2);
		
		sv_profile = (ScrollView) root.findViewById(R.id.sv_profile);
		layout_dim = root.findViewById(R.id.layout_dim);
		
		im_person = (ImageView) root.findViewById(R.id.im_person);
		padding = (ViewGroup) root.findViewById(R.id.padding);
		btn_ok1 = (TextView) root.findViewById(R.id.btn_ok1);
		btn_ok2 = (TextView) root.findViewById(R.id.btn_ok2);

		selectImageViews = new SelectImageView[selectImageViewResIds.length];
		
		Log.e("<>나의프로필 생성", "onCreateView");
		// Each photo slot gets its own listener that captures its index and view, so an upload
		// result resets or registers the right slot.
		for (int i = 0; i < selectImageViewResIds.length; i++) {
			selectImageViews[i] = (SelectImageView) root.findViewById(selectImageViewResIds[i]);

			final int index = i;
			final SelectImageView selectedImageView = selectImageViews[i];
			selectImageViews[i].setImageChosenListener(new ImageChosenListener() {
				@Override
				public void onImageChosen(ChosenImage chosenImage) {
					// The chosen file's original path is uploaded, and the task is kept in
					// MainActivity.uploadTasks. A 200 whose JSON says uploaded passes the returned
					// server filename to queueUserInfoJob to save it to the profile. Any other
					// status, a false flag or unparsable JSON resets the slot and shows the same
					// failure toast.
					final File imageFile = new File(chosenImage.getFilePathOriginal());
					Log.e("<>onImageChosen", "이미지 선택");
					((MainActivity) getActivity()).uploadTasks.add(Util.upload(imageFile.getPath(), imageFile.getName(), new ImageUploadListener() {
						@Override
						public void onResponse(int statusCode, String response) {
							if (statusCode == 200) {
								try {
									JSONObject json = new JSONObject(response);
									boolean uploaded = json.getBoolean("uploaded");
									if (uploaded) {
										String filename = json.getString("filename");
										queueUserInfoJob(filename, selectedImageView, index);
									} else {
										selectedImageView.resetImage();
										Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
									}
								} catch (JSONException e) {
									selectedImageView.resetImage();
									Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
									e.printStackTrace();
								}
							} else {
								selectedImageView.resetImage();
								Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
							}
						}
					})
					);
				}
			});
			selectImageViews[i].setViewIndex(i);
		}

		// The date picker starts at today until the user picks a birthday.
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
        
		inputs = new ProfileInput[inputResIds.length];
		for (int i = 0; i < inputResIds.length; i++) {
			inputs[i] = (ProfileInput) root.findViewById(inputResIds[i]);
		}
		// Arrays.asList over the Integer array lets indexOf find a resource id's position; the
		// named fields and section ranges are all looked up this way.
		inputResIdsList = Arrays.asList(inputResIds);
		profileStartIndex = 0;
		introduceStartIndex = inputResIdsList.indexOf(R.id.et_introduce);
		privateStartIndex = inputResIdsList.indexOf(R.id.et_nick);
		hpStartIndex = inputResIdsList.indexOf(R.id.et_hp);
		// All fifteen inputs start read-only; initProfileInputs then re-enables the hp input so it
		// stays tappable for the phone flow.
		setEditable(0, fieldNames.length, false);

		initProfileInputs();

		retrieveUserInfo();
		
		btn_ok1.setOnTouchListener(Util.getHexagonTouchListener(getActivity()));
		btn_ok2.setOnTouchListener(Util.getHexagonTouchListener(getActivity()));

		btn_ok1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label doubles as state: any text other than "확인" means the section is
				// closed, so a tap opens it; "확인" means it is open, so a tap saves.
				if (!btn_ok1.getText().equals("확인"))
					openProfile();
				else {
					// updateInfo returns false when an input in the range is empty or the age rule
					// fails, which leaves the section open for correction.
					if (editIntroduce) {
						if (updateInfo(introduceStartIndex, privateStartIndex)) {
							closeIntroduce();
							openProfile();
						}
					} else {
						// introduceStartIndex + 1 makes the save include the introduction: with
						// the current order that is indices 0 to 9, job through introduce.
						if (updateInfo(profileStartIndex, introduceStartIndex + 1))
							closeProfile();
					}
				}
			}
		});

		btn_ok2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!btn_ok2.getText().equals("확인"))
					openPrivate();
				else {
					// Saves nick, sex, birthday and email; hp is outside this range and is saved
					// only by the phone verification flow.
					if (updateInfo(privateStartIndex, hpStartIndex)) {
						closePrivate();
					}
				}
			}
		});

		return root;
	}
	
	/**
	 * Fetches the stored profile with the session token in the query and fills the inputs, photo
	 * slots and height labels from the user object. A response that is not the expected JSON logs
	 * the user out and returns to the intro screen, while HTTP errors only show a toast. Called at
	 * creation and again after a failed save to put the stored values back.
	 */
	private void retrieveUserInfo() {
		VolleyQueue.add(getActivity(),
				new StringRequest(Method.GET, "https://api.matchapp.example/app/index.php/users/info/?user_token=" + User.token,
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("matchapp", response);
				try {
					final int index_salary = inputResIdsList.indexOf(R.id.et_salary);
					final int index_sex = inputResIdsList.indexOf(R.id.et_sex);
					final int index_birthday = inputResIdsList.indexOf(R.id.et_birthday);
					
					JSONObject json = new JSONObject(response);
					JSONObject user = json.getJSONObject("user");
					for (int i = 0; i < fieldNames.length; i++) {
						// Missing, null and empty values all clear the input, which keeps isMT and
						// updateInfo's empty check consistent.
						if (user.isNull(fieldNames[i]) || user.getString(fieldNames[i]).equals("")) {
							inputs[i].setText(null);
						} else if (index_salary == i){
							String salary = user.getString(fieldNames[i]);
							if (salary.equals("")) {
								inputs[i].setText("");
							} else {
								try {
									int salaryIndex = Integer.parseInt(salary);
									// The stored salary is a number, and its position in
									// real_salarys picks the label. A non-number, or a value not
									// in the list (indexOf gives -1), throws, and the input is
									// cleared instead.
									String salaryText = salarys[Arrays.asList(real_salarys).indexOf(salaryIndex)];
									inputs[i].setText(salaryText);
								} catch (Exception ignored) {
									inputs[i].setText("");
								}
							}
						} else {
							Log.d("MyProfile", "filedName: " + fieldNames[i] + "/" + user.getString(fieldNames[i]));
							inputs[i].setText(user.getString(fieldNames[i]));
						}
						
			            // Sex and birthday are rewritten after the generic branch. Once the server
			            // has a value the input is hidden, so these two can only be set while
			            // empty. Sex arrives as "M" or "F" and is shown as the picker's label; any
			            // other code shows nothing.
			            if(index_sex == i) {
			    			final String sex = user.isNull(fieldNames[i]) ? null : user.getString(fieldNames[i]);
			    			inputs[i].setVisibility(sex != null && !sex.equals("") ? View.GONE : View.VISIBLE);
			    			inputs[i].setText(sex == null ? null : sex.equals("M") ? "남자" : sex.equals("F") ? "여자" : null);
			    		} else if(index_birthday == i) {
			    			final String birthday = user.isNull(fieldNames[i]) ? null : user.getString(fieldNames[i]);
			    			inputs[i].setVisibility(birthday != null && !birthday.equals("") ? View.GONE : View.VISIBLE);
			    			inputs[i].setText(birthday);
			    		}
					}
					
					// The closed label depends on whether all nine profile fields are still empty.
					btn_ok1.setText(isFirstProfileEdit() ? "작성" : "변경");

		    		final int MIN_HEIGHT, MAX_HEIGHT;
		    		
		    		// Only a stored "M" gives the shorter range; any other or missing sex uses the
		    		// wider one. For "M" this builds 18 labels from 168 to 185, with the first
		    		// marked as that height or less and the last as that height or more.
		    		if (user.optString("sex").equals("M")) {
		    			MIN_HEIGHT = 168;
		    			MAX_HEIGHT = 185;
		    		} else {
		    			MIN_HEIGHT = 158;
		    			MAX_HEIGHT = 185;
		    		}
		    		
		    		heights = new String[MAX_HEIGHT - MIN_HEIGHT + 1];
		    		for(int i = 0; i <= MAX_HEIGHT - MIN_HEIGHT; i++) {
		    			String height_unit = "cm";
		    			if(i == 0) height_unit += " 이하";
		    			if(i == MAX_HEIGHT - MIN_HEIGHT) height_unit += " 이상";
		    			final int height = MIN_HEIGHT + i;
		    			heights[i] = String.valueOf(height).concat(height_unit);
		    		}
					
					// Each non-empty file field loads into the photo slot at the same index.
					for (int i = 0; i < fileFieldNames.length; i++) {
						if (!user.isNull(fileFieldNames[i])) {
							String fileName = user.getString(fileFieldNames[i]);
							if (fileName != null && !fileName.equals("")) {
								VolleyQueue.getUserImage(getActivity(), selectImageViews[i], fileName);
							}
						}
					}
				} catch (JSONException e) {
					// Treated as an invalid session: the user is logged out, the intro screen
					// started and this activity finished.
					User.logout();
					getActivity().startActivity(new Intent(getActivity(), IntroActivity.class));
					getActivity().finish();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Util.Toast(getActivity(), "개인정보 조회에 실패했습니다");
					} else {
						Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
					}
				} else {
					Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
				}
			}
		}){}, ((MainActivity) getActivity()).TAG);
	}
	
	/**
	 * Records an uploaded photo's server filename in the user profile under the key for its slot,
	 * so slot 1 sends it as "file1". A false updated flag, unparsable JSON or a request error all
	 * reset that slot's image, so the slot does not keep showing a photo the profile lacks.
	 */
	private void queueUserInfoJob(final String filename, final SelectImageView selectedImageView, final int index) {
		VolleyQueue.add(getActivity(),
				new StringRequest(Method.POST, "https://api.matchapp.example/app/index.php/users/info/", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("matchapp", response);
				try {
					JSONObject json = new JSONObject(response);
					boolean updated = json.getBoolean("updated");
					if (updated) {
						Util.Toast(getActivity(), "회원님의 프로필 사진이 등록되었습니다.");
					} else {
						Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
						selectedImageView.resetImage();
					}
				} catch (JSONException e) {
					Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
					e.printStackTrace();
					selectedImageView.resetImage();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Util.Toast(getActivity(), "프로필 사진이 등록되지 않았습니다.");
				selectedImageView.resetImage();
				if (error != null && error.networkResponse != null) {
					Log.d(((MainActivity) getActivity()).TAG, "statusCode: " + error.networkResponse.statusCode);
				}
			}
		}){	
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_token", User.token);
				params.put(fileFieldNames[index], filename);
				Log.d("matchapp", fileFieldNames[index] + " = " + filename);
				return params;
			}}, ((MainActivity)getActivity()).TAG);
	}
	
	/**
	 * True only when job, salary, hobby, height, blood, religion, introduce, career and school are
	 * all empty; area is not part of the test. Decides between the two closed labels of the first
	 * button.
	 */
	private boolean isFirstProfileEdit() {
		return isMT(et_job) && isMT(et_salary) && isMT(et_hobby) && isMT(et_height) && isMT(et_blood) && isMT(et_religion) && isMT(et_introduce) && isMT(et_career) && isMT(et_school);
	}
	
	/**
	 * A field that has not been resolved yet counts as empty.
	 */
	private boolean isMT(ProfileInput profileInput) {
		return profileInput == null || profileInput.getText().toString().equals("");
	}
	
	/**
	 * Opens the profile section for editing. The introduction becomes a seven-line focusable field
	 * and job through school become editable. The private section, person image, padding and
	 * photos are hidden so only this section shows.
	 */
	private void openProfile() {
		et_introduce.hideArrow();
		et_introduce.setLines(7);
		et_introduce.setEnabled(true);
		EditText et = et_introduce.getEditText();
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		
		btn_ok1.setText("확인");
		setEditable(profileStartIndex, introduceStartIndex, true);
		layout_private.setVisibility(View.GONE);
		im_person.setVisibility(View.GONE);
		padding.setVisibility(View.GONE);
		layout_photo.setVisibility(View.GONE);
	}

	/**
	 * Makes job through school read-only again and restores the hidden sections; the label goes
	 * back to "작성" or "변경" according to the current field contents.
	 */
	public void closeProfile() {
		btn_ok1.setText(isFirstProfileEdit() ? "작성" : "변경");
		setEditable(profileStartIndex, introduceStartIndex, false);
		layout_private.setVisibility(View.VISIBLE);
		im_person.setVisibility(View.VISIBLE);
		padding.setVisibility(View.VISIBLE);
		layout_photo.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens nick, sex, birthday and email for editing, hides hp and the other sections, focuses
	 * the first private input and forces the soft keyboard up.
	 */
	private void openPrivate() {
		btn_ok2.setText("확인");
		setEditable(privateStartIndex, hpStartIndex, true);
		et_hp.setVisibility(View.GONE);
		layout_profile.setVisibility(View.GONE);
		im_person.setVisibility(View.GONE);
		padding.setVisibility(View.GONE);
		layout_photo.setVisibility(View.GONE);
		inputs[privateStartIndex].requestFocus();
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Makes the private range read-only and shows hp and the other sections again; the label is
	 * always "변경" here, unlike the first button.
	 */
	public void closePrivate() {
		btn_ok2.setText("변경");
		setEditable(privateStartIndex, hpStartIndex, false);
		et_hp.setVisibility(View.VISIBLE);
		layout_profile.setVisibility(View.VISIBLE);
		im_person.setVisibility(View.VISIBLE);
		padding.setVisibility(View.VISIBLE);
		layout_photo.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the introduction back into its compact display: one line, read-only through
	 * setEditable, then its inner EditText and the input re-enabled but not focusable, so it shows
	 * its text without taking keyboard focus. Also called at the end of initProfileInputs to set
	 * the starting state.
	 */
	public void closeIntroduce() {
		btn_ok1.setText(isFirstProfileEdit() ? "작성" : "변경");
		editIntroduce = false;
		
		// The profile inputs before the introduction are made visible again.
		for (int i = profileStartIndex; i < introduceStartIndex; i++) {
			inputs[i].setVisibility(View.VISIBLE);
		}
		for (int i = introduceStartIndex + 1; i < privateStartIndex; i++) {
			inputs[i].setVisibility(View.GONE);
		}
		et_introduce.setLines(1);
		setEditable(introduceStartIndex, privateStartIndex, false);
		et_introduce.getEditText().setEnabled(true);
		et_introduce.setEnabled(true);
		EditText et = et_introduce.getEditText();
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);

		layout_private.setVisibility(View.VISIBLE);
		im_person.setVisibility(View.VISIBLE);
		padding.setVisibility(View.VISIBLE);
		layout_photo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * First step of changing the phone number: clears the entry box, dims the profile area and
	 * shows the entry panel scrolled to the top. Its next button checks the format locally and
	 * asks the server whether the number is taken; a free number moves on to
	 * retrieveConfirmNumber. The listeners are set again on each call and replace the previous
	 * ones.
	 */
	private void changeHP1() {
		final EditText et_hp1 = (EditText) layout_hp1.findViewById(R.id.et_hp1);
		et_hp1.setText("");
		layout_hp1.findViewById(R.id.btn_close1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_dim.setVisibility(View.GONE);
				layout_hp1.setVisibility(View.GONE);
				layout_profile.setVisibility(View.VISIBLE);
				layout_photo.setVisibility(View.VISIBLE);
			}
		});
		
		// The dim overlay takes layout_profile's current laid-out size, read before that section
		// is hidden.
		ViewGroup.LayoutParams lp = layout_dim.getLayoutParams();
		lp.height = layout_profile.getHeight();
		lp.width = layout_profile.getWidth();
		layout_dim.setLayoutParams(lp);

		layout_dim.setVisibility(View.VISIBLE);
		layout_profile.setVisibility(View.GONE);
		layout_photo.setVisibility(View.GONE);
		
		sv_profile.scrollTo(0, 0);
		
		layout_hp1.setVisibility(View.VISIBLE);
		layout_hp1.findViewById(R.id.btn_next1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hp = et_hp1.getText().toString();
				// Accepts only 10 or 11 characters beginning with "01"; a nine-digit entry, or one
				// starting with "1", is rejected before any request.
				if ((hp.length() != 10 && hp.length() != 11) || !hp.startsWith("01")) {
					Util.Toast(getActivity(), "올바른 형식의 핸드폰번호를 입력해주세요");
					return;
				}
				
				VolleyQueue.add(getActivity(),
						new StringRequest(Method.POST, "https://api.matchapp.example/app/index.php/users/check_exist_hp/", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("matchapp", response);
						try {
							JSONObject json = new JSONObject(response);
							// A false check_exist_hp means no account uses the number, so a code
							// is requested; a 401 status is also reported as an existing number.
							boolean check_exist_hp = json.getBoolean("check_exist_hp");
							if (!check_exist_hp) {
								retrieveConfirmNumber(hp);
							} else {
								Util.Toast(getActivity(), "이미 존재하는 핸드폰번호입니다");
							}
						} catch (JSONException e) {
							Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								Util.Toast(getActivity(), "이미 존재하는 핸드폰번호입니다 (401)");
							} else {
								Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
							}
						} else {
							Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
						}
					}
				}){	
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("hp", hp);
						return params;
					}
				}, ((MainActivity) getActivity()).TAG);
			}
		});
	}
	
	/**
	 * Asks the server to send a verification code to the number; a true requested flag opens the
	 * code panel.
	 */
	private void retrieveConfirmNumber(final String hp) {
		VolleyQueue.add(getActivity(),
				new StringRequest(Method.POST, "https://api.matchapp.example/app/index.php/util/verify_phone/request/", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("matchapp", response);
				try {
					JSONObject json = new JSONObject(response);
					boolean requested = json.getBoolean("requested");
					if (requested) {
						changeHP2();
					} else {
						Util.Toast(getActivity(), "핸드폰번호를 확인해주세요");
					}
				} catch (JSONException e) {
					Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Util.Toast(getActivity(), "핸드폰번호를 확인해주세요 (401)");
					} else {
						Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
					}
				} else {
					Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
				}
			}
		}){	
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone_no", hp);
				return params;
			}
		}, ((MainActivity) getActivity()).TAG);
	}
	
	/**
	 * Second panel: clears the code entry, shows it over the first panel, focuses it and forces
	 * the keyboard. Its next button re-reads the number from the first panel's box rather than
	 * keeping the checked value, so that box must not change between steps; an empty code is
	 * refused locally.
	 */
	private void changeHP2() {
		final EditText et_hp1 = (EditText) layout_hp1.findViewById(R.id.et_hp1);
		final EditText et_verify2 = (EditText) layout_hp2.findViewById(R.id.et_verify2);
		et_verify2.setText("");
		layout_hp2.findViewById(R.id.btn_close2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_hp2.setVisibility(View.GONE);
			}
		});
		
		layout_hp2.setVisibility(View.VISIBLE);
		layout_hp2.findViewById(R.id.btn_next2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hp = et_hp1.getText().toString();
				final String verify = et_verify2.getText().toString();
				if (verify.length() == 0) {
					Util.Toast(getActivity(), "인증번호를 입력해주세요");
					return;
				} else {
					validateConfirmNumber(hp, verify);
				}
			}
		});
		
		et_verify2.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	
	/**
	 * Checks the entered code for the number. On a true verified flag the number is written into
	 * et_hp, the panels and overlay close, the profile sections reappear and updateInfo saves just
	 * the hp range, index 14 up to 15 with the current order.
	 */
	private void validateConfirmNumber(final String hp, final String verify) {
		VolleyQueue.add(getActivity(),
				new StringRequest(Method.POST, "https://api.matchapp.example/app/index.php/util/verify_phone/verify/", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("matchapp", response);
				try {
					JSONObject json = new JSONObject(response);
					boolean verified = json.getBoolean("verified");
					if (verified) {
						et_hp.setText(hp);
						layout_dim.setVisibility(View.GONE);
						layout_hp1.setVisibility(View.GONE);
						layout_hp2.setVisibility(View.GONE);
						layout_profile.setVisibility(View.VISIBLE);
						layout_photo.setVisibility(View.VISIBLE);
						updateInfo(hpStartIndex, fieldNames.length);
					} else {
						Util.Toast(getActivity(), "인증번호를 확인해주세요");
					}
				} catch (JSONException e) {
					Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Util.Toast(getActivity(), "인증번호를 확인해주세요 (401)");
					} else {
						Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
					}
				} else {
					Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
				}
			}
		}){	
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone_no", hp);
				params.put("verify_code", verify);
				return params;
			}
		}, ((MainActivity) getActivity()).TAG);
	}
	
	/**
	 * Toggles both the wrapped EditText and the input itself for each index in the half-open
	 * range; an empty range changes nothing.
	 */
	private void setEditable(int startInclusive, int endExclusive, boolean isEditable) {
		for (int i = startInclusive; i < endExclusive; i++) {
			inputs[i].setEditTextEnabled(isEditable);
			inputs[i].setEnabled(isEditable);
		}
	}
	
	/**
	 * Resolves each named input from inputs by its resource id and gives the selection fields
	 * their pickers: list dialogs for fixed choices, a city dialog for area and a date picker for
	 * birthday. Must run after inputs and inputResIdsList are set; it ends by putting the
	 * introduction into its closed state.
	 */
	private void initProfileInputs() {
		et_hp = inputs[inputResIdsList.indexOf(R.id.et_hp)];
		et_hp.showArrow();
		et_hp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeHP1();
			}
		});
		// hp stays enabled although onCreateView made every input read-only, so its click can
		// start the phone change flow.
		et_hp.getEditText().setEnabled(true);
		et_hp.setEnabled(true);
		
		et_email = (ProfileInputEmail) inputs[inputResIdsList.indexOf(R.id.et_email)];
		// The email input takes email-style typing; the dialog fills only the domain part from
		// Join4Activity.emails.
		et_email.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		et_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), Join4Activity.emails, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_email.setDomainText(Join4Activity.emails[position]);
					}
				});
				listDialog.setTitle("계정 선택");
				listDialog.show();
			}
		});
		
        et_job = inputs[inputResIdsList.indexOf(R.id.et_job)];
		et_job.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), jobs, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_job.setText(jobs[position]);
					}
				});
				listDialog.setTitle("직업 선택");
				listDialog.show();
			}
		});

        et_salary = inputs[inputResIdsList.indexOf(R.id.et_salary)];
		et_salary.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), salarys, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_salary.setText(salarys[position]);
					}
				});
				listDialog.setTitle("연봉 선택");
				listDialog.show();
			}
		});
		
        et_hobby = inputs[inputResIdsList.indexOf(R.id.et_hobby)];
		et_hobby.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), hobbies, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_hobby.setText(hobbies[position]);
					}
				});
				listDialog.setTitle("취미 선택");
				listDialog.show();
			}
		});
		
        et_height = inputs[inputResIdsList.indexOf(R.id.et_height)];
		et_height.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// heights is read at tap time, so the dialog shows the labels built by the latest
				// retrieveUserInfo response.
				ListDialog listDialog = new ListDialog(getActivity(), heights, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_height.setText(heights[position]);
					}
				});
				listDialog.setTitle("키 선택");
				listDialog.show();
			}
		});
		
        et_blood = inputs[inputResIdsList.indexOf(R.id.et_blood)];
		et_blood.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), bloods, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_blood.setText(bloods[position]);
					}
				});
				listDialog.setTitle("혈액형 선택");
				listDialog.show();
			}
		});
		
        et_religion = inputs[inputResIdsList.indexOf(R.id.et_religion)];
		et_religion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), religions, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_religion.setText(religions[position]);
					}
				});
				listDialog.setTitle("종교 선택");
				listDialog.show();
			}
		});
		
        et_career = inputs[inputResIdsList.indexOf(R.id.et_career)];
		et_career.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), careers, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_career.setText(careers[position]);
					}
				});
				listDialog.setTitle("최종학력 선택");
				listDialog.show();
			}
		});
		
        et_area = inputs[inputResIdsList.indexOf(R.id.et_area)];
		et_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SelectCityDialog selectCityDialog = new SelectCityDialog(getActivity(), new OnOkClickListener() {
					@Override
					public void onOk(String city, String town) {
						// City and town are joined by a space; with no town only the city is
						// written.
						et_area.setText(town != null ? String.format("%s %s", city, town) : city);
					}
				});
				selectCityDialog.show();
			}
		});

        et_introduce = inputs[inputResIdsList.indexOf(R.id.et_introduce)];
        et_school = inputs[inputResIdsList.indexOf(R.id.et_school)];
        
        et_sex = inputs[inputResIdsList.indexOf(R.id.et_sex)];
		et_sex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListDialog listDialog = new ListDialog(getActivity(), sexs, 
				new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						et_sex.setText(sexs[position]);
					}
				});
				listDialog.setTitle("성별 선택");
				listDialog.show();
			}
		});
		
        et_birthday = inputs[inputResIdsList.indexOf(R.id.et_birthday)];
		et_birthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datepicker, int selected_year, int monthOfYear, int dayOfMonth) {
						year = selected_year;
						month = monthOfYear;
						day = dayOfMonth;
						// The picker month is zero-based, so it is shown plus one: month 2, day 5
						// displays as the four-digit year followed by /03/05.
						et_birthday.setText(String.format("%04d/%02d/%02d", selected_year, monthOfYear + 1, dayOfMonth));
						MyProfileFragment.this.selected_year = selected_year;
					}
				}, year, month, day);
				datePickerDialog.show();
			}
		});

		closeIntroduce();
	}
	
	public boolean updateInfo(int startInclusive, int endExclusive) {
		final int index_birthday = inputResIdsList.indexOf(R.id.et_birthday);
		
		for (int i = startInclusive; i < endExclusive; i++) {
			// Validation walks the range in order and stops at the first empty input, naming it by
			// its hint in the toast.
			final String value = inputs[i].getText().toString();
			
			if(value.equals("")) {
				Util.Toast(getActivity(), String.format("%s을(를) 입력해주세요", inputs[i].getHint()));
				return false;
			}

			// 생일
			if (index_birthday == i) {
				final int u_age;
				// Age is a difference of calendar years only, so month and day are ignored: a year
				// picked 24 years back passes the male limit even if the birthday has not yet come
				// this year.
				if (value.length() > 0 && selected_year != -1) {
					u_age = Calendar.getInstance().get(Calendar.YEAR) - selected_year;
				} else {
					u_age = 0;
				}
				
				String sex = et_sex.getText().toString();
				// The limits depend on the sex input's label: "남자" needs 24 or more, "여자" needs 20
				// or more, and any other text skips the check.
				if (sex.equals("남자") && u_age < 24) {
					Util.Toast(getActivity(), "남성 회원분은 24세 이상만 가입하실 수 있습니다.");
					return false;
				} else if (sex.equals("여자") && u_age < 20) {
					Util.Toast(getActivity(), "여성 회원분은 20세 이상만 가입하실 수 있습니다.");
					return false;
				}
			}
		}
		
		// The request is only queued here. The method returns true before the server answers, so
		// callers close the section at once and a failed answer is handled in the listeners.
		VolleyQueue.add(getActivity(),
				new StringRequest(Method.POST, "https://api.matchapp.example/app/index.php/users/info/", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("matchapp", response);
				try {
					JSONObject json = new JSONObject(response);
					boolean updated = json.getBoolean("updated");
					if (!updated) {
						Util.Toast(getActivity(), "개인정보 변경에 실패했습니다");
						// the section has closed already, so it shows the stored values again
						retrieveUserInfo();
					}
				} catch (JSONException e) {
					Util.Toast(getActivity(), "실패하였습니다 (" + e.toString() + ")");
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any request error reloads the stored profile first, then picks a message: 401,
				// an error body whose error text mentions nick, another status code, or no
				// response at all.
				retrieveUserInfo();
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Util.Toast(getActivity(), "개인정보 변경에 실패했습니다 (401)");
					} else {
						// The error body is decoded with the platform default charset and read as
						// JSON; if it is not JSON or lacks an error key, the generic status
						// message follows.
						String reason = new String(error.networkResponse.data);
						try {
							if (new JSONObject(reason).getString("error").contains("nick")) {
								Util.Toast(getActivity(), "해당 별명은 사용할 수 없습니다.");
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Util.Toast(getActivity(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
					}
				} else {
					Util.Toast(getActivity(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
				}
			}
		}){	
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the body, so values are read from the
				// inputs at send time; the range comes from the updateInfo call.
				final int index_salary = inputResIdsList.indexOf(R.id.et_salary);
				final int index_sex = inputResIdsList.indexOf(R.id.et_sex);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_token", User.token);
				for (int i = startInclusive; i < endExclusive; i++) {
					if(index_salary == i) {
						// The salary label is turned back into its stored number through the
						// shared position, so salarys[3] sends 3000.
						params.put(fieldNames[i], String.valueOf(real_salarys[Arrays.asList(salarys).indexOf(et_salary.getText().toString())]));
					} else if(index_sex == i) {
						// The sex label becomes "M" or "F"; any other text is sent as an empty
						// string.
						params.put(fieldNames[i], inputs[i].getText().toString().equals("남자") ? "M" : inputs[i].getText().toString().equals("여자") ? "F" : "");
					} else {
						params.put(fieldNames[i], inputs[i].getText().toString());
					}
				}
				// the session token is left out of the logged copy
				Map<String, String> loggedParams = new HashMap<String, String>(params);
				loggedParams.remove("user_token");
				Util.logMap(loggedParams);
				return params;
			}}, ((MainActivity)getActivity()).TAG);
		
		return true;
	}
}

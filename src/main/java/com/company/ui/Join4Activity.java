/*
 * Collects the profile fields for one sign-up step: birthday, sex, email and area. Birthday, sex
 * and area are set by tapping the field to open a dialog or flip a toggle. The email is typed as a
 * local part plus a domain picked from a fixed list. Pressing next checks the fields in a fixed
 * order, works out a rough age from the picked year, and posts the joined address to the server.
 * Only a response saying the email does not exist opens Join5Activity. The activity stores itself
 * in Join6Activity.join4 so a later step can read these views and finish this screen, and it
 * cancels its tagged request when destroyed.
 */
package com.company.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.dialog.DatePickerDialog;
import com.company.ui.dialog.ListDialog;
import com.company.ui.dialog.SelectCityDialog;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.simonvt.datepicker.DatePicker;

import org.json.JSONException;
import org.json.JSONObject;

public class Join4Activity extends Activity {
    /**
     * Date the picker opens at. It starts as today and then follows the last picked date, with the
     * month zero-based as in Calendar.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Year of the last picked birthday, or -1 until one is picked; the age calculation uses it
     * only when it is not -1.
     */
    private int selected_year;
    public TextView et_birthday;
    public TextView et_sex;
    public EditText et_email1;
    public TextView et_email2;
    public TextView et_area;

    /**
     * Taken from the launching intent's id and token extras, and read later by Join6Activity
     * through its static join4 reference. Null if the extras are absent.
     */
    public String id;
    public String token;

    /**
     * Domains offered for the second half of the email. The picker's position indexes straight
     * into this array, and the request joins the typed local part and the chosen entry with an at
     * sign.
     */
    public static final String emails[] = { "naver.com", "daum.net", "hanmail.net", "hotmail.com", "zum.com", "nate.com",
            "gmail.com", "yahoo.co.kr", "lycos.co.kr", "chol.com", "paran.com", "dreamwiz.com", "empal.com", "hanmir.com", "hanafos.com"  };

    /**
     * Tag attached to the email-check request so onDestroy can cancel it.
     */
    private final String TAG = "diosting_" + getClass().getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published here so Join6Activity can read this screen's views and finish it later, which
        // means this activity must still be alive when that screen starts.
        Join6Activity.join4 = this;
        setContentView(R.layout.activity_join_4);

        et_birthday = (TextView)findViewById(R.id.et_birthday);
        et_sex = (TextView)findViewById(R.id.et_sex);
        et_email1 = (EditText)findViewById(R.id.et_email1);
        et_email2 = (TextView)findViewById(R.id.et_email2);
        et_area = (TextView)findViewById(R.id.et_area);

        //오늘 날짜가 초기값으로 설정됨.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        selected_year = -1;

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        token = intent.getStringExtra("token");

        et_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the stored date, so reopening the picker shows the last choice rather
                // than today.
                DatePickerDialog d = new DatePickerDialog(Join4Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Join4Activity.this.year = year;
                        Join4Activity.this.month = monthOfYear;
                        Join4Activity.this.day = dayOfMonth;

                        // Shows the month one-based: picking 5 March 1999 arrives as monthOfYear 2
                        // and displays 1999/03/05.
                        et_birthday.setText(String.format("%04d/%02d/%02d", year, (monthOfYear+1), dayOfMonth));
                        selected_year = year;
                    }
                }, year, month, day);
                d.show();
            }
        });

        et_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text other than the male label, including an empty field, becomes the male
                // label. So the first tap on an empty field sets male, and later taps alternate
                // between male and female.
                if(et_sex.getText().toString().equals("남자")) {
                    et_sex.setText("여자");
                } else {
                    et_sex.setText("남자");
                }
            }
        });

        et_email2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog d = new ListDialog(Join4Activity.this, emails, new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        et_email2.setText(emails[position]);
                    }
                });
                d.setTitle("메일주소를 선택하세요");
                d.show();
            }
        });

        et_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCityDialog d = new SelectCityDialog(Join4Activity.this, new SelectCityDialog.OnOkClickListener() {
                    @Override
                    public void onOk(String city, String town) {
                        // A null town means only a city was chosen, so the field shows the city
                        // alone; otherwise city and town are joined by a space.
                        et_area.setText(town==null? city : String.format("%s %s", city, town));
                    }
                });
                d.show();
            }
        });

        Button btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strBirth = et_birthday.getText().toString();
                String sex = et_sex.getText().toString();
                final String email = et_email1.getText().toString();
                final String email2 = et_email2.getText().toString();
                final String area = et_area.getText().toString();

                // Age is the current year minus the picked year, ignoring month and day, so a
                // birthday anywhere in 2000 gives 24 throughout 2024. It stays 0 when no date was
                // picked, which fails both minimum-age checks.
                int u_age = 0;
                if(strBirth.length() > 0) {
                    if(selected_year != -1 ) {
                        Calendar cal = Calendar.getInstance();
                        int current_year = cal.get(Calendar.YEAR);
                        u_age = current_year - selected_year;
                    }
                }

                // Checks run in this order and only the first failing one shows a message. The
                // minimum ages are 24 for the male label and 20 for the female label; a sex text
                // matching neither label skips the age checks.
                if(strBirth.length() == 0) {
                    Util.Toast(getApplicationContext(), "생년월일을 입력해주세요");
                } else if(sex.length() == 0) {
                    Util.Toast(getApplicationContext(), "성별을 선택해주세요");
                } else if(sex.equals("남자") && u_age < 24) {
                    Util.Toast(getApplicationContext(), "남성 회원분은 24세 이상만 가입하실 수 있습니다.");
                } else if(sex.equals("여자") && u_age < 20) {
                    Util.Toast(getApplicationContext(), "여성 회원분은 20세 이상만 가입하실 수 있습니다.");
                } else if(email.length() == 0) {
                    Util.Toast(getApplicationContext(), "이메일아이디를 입력해주세요");
                } else if(email2.length() == 0) {
                    Util.Toast(getApplicationContext(), "이메일주소를 선택해주세요");
                } else if(area.length() == 0) {
                    Util.Toast(getApplicationContext(), "지역을 선택해주세요");
                } else {
                    // Posts the full address to the existence check under this activity's tag.
                    // Volley delivers the reply on the main thread, where it either starts
                    // Join5Activity or shows a message.
                    VolleyQueue.add(getApplicationContext(),
                            new StringRequest(
                                    Request.Method.POST,
                                    "https://signup-host.example/app/index.php/users/check_exist_email/",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            Log.d("diosting", response);
                                            try {
                                                JSONObject job = new JSONObject(response);
                                                // A body that is not JSON, or one missing a boolean
                                                // check_exist_email, throws JSONException and ends
                                                // in the failure message below.
                                                boolean check_exist_email = job.getBoolean("check_exist_email");
                                                if(!check_exist_email) {
                                                    // Only a false answer moves on. This screen stays
                                                    // underneath because Join6Activity reads its fields
                                                    // and finishes it later.
                                                    startActivity(new Intent(Join4Activity.this, Join5Activity.class));
                                                } else {
                                                    Util.Toast(getApplicationContext(), "이미 존재하는 이메일입니다");
                                                }
                                            } catch (JSONException e) {
                                                Util.Toast(getApplicationContext(), "실패하였습니다 ("+ e.toString()+")");
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A 401 status is treated as an already-registered
                                            // email, and other statuses show their code. A failure
                                            // with no network response shows the connectivity
                                            // message instead.
                                            if(error != null && error.networkResponse != null) {
                                                if(error.networkResponse.statusCode == 401) {
                                                    Util.Toast(getApplicationContext(), "이미 존재하는 이메일입니다 (401)");
                                                } else {
                                                    Util.Toast(getApplicationContext(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                                                }
                                            } else {
                                                Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                                            }
                                        }
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("email", email + "@" + email2);
                                    return  params;
                                }
                            }, TAG);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels any request still pending under this tag so its callbacks do not run against a
        // destroyed activity.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

/*
 * Two-list region picker: the left list holds four cities and the right list shows the towns of
 * the checked city. Choosing a city swaps the town adapter, updates the title and balances
 * footers. Choosing a town puts both names in the title. OK checks the selection, passes the names
 * to the listener and dismisses.
 */
package com.company.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.company.R;

public class SelectCityDialog extends Dialog {
    private ArrayAdapter<String> cityAdapter;
    /**
     * Entry i is built from townName[i] and belongs to the i-th city added to cityAdapter, so a
     * new city needs a town row at the same index.
     */
    private ArrayAdapter<String>[] townAdapter;
    /**
     * Four rows in the same order as the cities added below: 25, 10, 26 and 14 entries.
     */
    private String[][] townName = {
            {"강남구", "강북구", "강동구", "강서구", "관악구", "광진구", "구로구", "금천구", "노원구",
                    "도봉구", "동대문구", "동작구", "마포구", "서대문구", "서초구", "성동구", "성북구",
                    "송파구", "양천구", "영등포구", "용산구", "은평구", "종로구", "중구", "중랑구"},
            {"강화군", "계양구", "남구", "남동구", "동구", "부평구", "서구", "연수구", "옹진구", "중구"},
            {"가평군", "고양시", "과천시", "광명시", "구리시", "군포시", "김포시", "남양주시", "동두천시",
                    "수원시", "시흥시", "안산시", "안성시", "안양시", "양주시", "양평군", "여주군", "오산시",
                    "용인시", "의왕시", "의정부시", "이천시", "파주시", "평택시", "하남시", "화성시"},
            {"부산", "대전", "대구", "광주", "경북", "경남", "충북", "충남", "세종", "전북", "전남",
                    "강원", "제주", "기타"}
    };


    private TextView tv_title;
    private ListView lv_city;
    private ListView lv_town;
    /**
     * Empty views used as list footers; the city click handler attaches one only to the shorter of
     * the two lists.
     */
    private View cityFootDivider;
    private View townFootDivider;

    /**
     * listener may be null; OK then only validates the selection and dismisses the dialog.
     */
    public SelectCityDialog(Context context, final OnOkClickListener listener) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_select_country);

        //도시 어댑터 만들기
        cityAdapter = new ArrayAdapter<>(getContext(), R.layout.item_city);
        cityAdapter.add("서울시");
        cityAdapter.add("인천(부천)");
        cityAdapter.add("경기도");
        cityAdapter.add("지방지역(그 외)");

        //시 어댑터들 만들기
        townAdapter = new ArrayAdapter[townName.length];

        for(int i=0; i<townName.length; i++) {
            townAdapter[i] = new ArrayAdapter<>(getContext(), R.layout.item_city);
            for(int j=0; j<townName[i].length; j++) {
                townAdapter[i].add(townName[i][j]);
            }
        }

        //뷰 가져오기
        tv_title = (TextView) findViewById(R.id.tv_title);
        lv_city = (ListView)findViewById(R.id.lv_city);
        lv_town = (ListView)findViewById(R.id.lv_town);
        cityFootDivider = new View(getContext());
        // The footer is added before setAdapter, which older ListView versions require; the city
        // list starts with it because its 4 entries are fewer than the 25 towns shown first.
        lv_city.addFooterView(cityFootDivider);
        lv_city.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_city.setAdapter(cityAdapter);

        townFootDivider = new View(getContext());
        lv_town.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Starts on the first row of towns, matching the first city, which is checked further
        // down.
        lv_town.setAdapter(townAdapter[0]);

        //아이템 클릭 이벤트 설정
        lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                setTitle(cityAdapter.getItem(position));
                lv_town.setAdapter(townAdapter[position]);
                // Both footers are removed first so a footer is never added twice and a stale one
                // is cleared before the counts are compared.
                lv_city.removeFooterView(cityFootDivider);
                lv_town.removeFooterView(townFootDivider);
                // Example: checking the first city compares 4 with 25, so the city list gets the
                // footer; with equal counts neither list gets one. Every current town row is
                // longer than 4.
                if(cityAdapter.getCount() > townAdapter[position].getCount()) {
                    lv_town.addFooterView(townFootDivider);
                } else if(cityAdapter.getCount() < townAdapter[position].getCount()) {
                    lv_city.addFooterView(cityFootDivider);
                }

            }
        });

        lv_town.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The town is looked up through the checked city, e.g. city 1 and town 2 give the
                // title "인천(부천) 남구".
                int city_index = lv_city.getCheckedItemPosition();
                setTitle(String.format("%s %s", cityAdapter.getItem(city_index), townAdapter[city_index].getItem(position)));
            }
        });

        //기본 설정
        lv_city.setItemChecked(0, true);

        //확인버튼 이벤트 설정
        TextView btn_ok = (TextView)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int city_index, town_index;

                // Both lists are single-choice, so these are the checked rows or INVALID_POSITION.
                city_index = lv_city.getCheckedItemPosition();
                town_index = lv_town.getCheckedItemPosition();

                //시까지 선택되어 있지 않으면 진행하지 않는다
                if(city_index == ListView.INVALID_POSITION) return;

                //구가 존재하는데 구가 체크되어 있지 않으면 진행하지 않는다
                if(townAdapter[city_index].getCount() != 0 && town_index == ListView.INVALID_POSITION) return;

                //리스너가 존재하면 시군구 둘다 정해져있거나 || 시만 정해졌을 경우 정해져있는경우
                if(listener != null) listener.onOk(cityAdapter.getItem(city_index), townAdapter[city_index].getCount()==0?null:townAdapter[city_index].getItem(town_index));

                // Reached only after both checks pass, so an incomplete selection keeps the dialog
                // open.
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes the title into the layout's own TextView instead of the window title; tv_title is
        // assigned in the constructor before any listener can call this.
        tv_title.setText(title);
    }

    public interface OnOkClickListener {
        /**
         * town is null when the chosen city has no towns; with the current data every city has
         * towns.
         */
        public void onOk(String city, String town);
    }
}

/*
 * Shows every ISO country, named in the device's default language, in a list the user can filter,
 * sort and jump through by letter, and returns the tapped country to the caller. On create, the
 * views and search box are set up, then initDb builds the country list on a pool thread and hands
 * it to doData. Sorting always ends in sortData, which rebuilds the adapter data and the
 * letter-to-position maps that the slide bar and the floating section headers read. Search text
 * changes rebuild the filtered list from the master list and run the same sort on the calling
 * thread. When the default locale's country is China, the pin flag switches sort keys from display
 * names to pinyin.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.country.CityVo;
import com.xm.adorcam.adapter.country.PickCityAdapter;
import com.xm.adorcam.utils.LogPrint;
import com.xm.adorcam.utils.PinyinUtil;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.UiUtils;
import com.xm.adorcam.views.FloatingItemDecoration;
import com.xm.adorcam.views.SlideBar;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserCountryActivity extends BaseActivity {

    CommonTitleBar commonTitleBar;
    SearchView etCityName;
    RecyclerView rvCity;
    SlideBar slideBar;


    private PickCityAdapter pickCityAdapter;
    private FloatingItemDecoration floatingItemDecoration;

    /**
     * Maps an uppercase section letter to the adapter position where that section starts; it is
     * cleared and refilled by every sortData call and read by the slide bar.
     */
    private HashMap<String, Integer> letterIndexes = new HashMap<>();
    /**
     * Adapter position to section letter, passed to the floating decoration so it draws a title
     * above each group's first row.
     */
    private HashMap<Integer, String> keys;
    /**
     * Working list: assigned from getAllLocale on the pool thread, then cleared and refilled in
     * place by each search. It stays null until initDb has run, which the search listener checks
     * for.
     */
    private List<CityVo> cityVoList;
    private LinearLayoutManager llm;
    private View headerView;
    /**
     * Master copy holding every country; searches always filter from here, so clearing the working
     * list never loses entries.
     */
    List<CityVo> list = new ArrayList<>();
    /**
     * Set once in getAllLocale; when true, sort keys are pinyin of the names rather than the names
     * themselves.
     */
    boolean pin = false;
    @Override
    protected int initLayout() {
        return R.layout.activity_country;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initSearch();
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                initDb();
            }
        });
    }

    private void initView() {
        commonTitleBar = findViewById(R.id.user_country_title_bar);
        commonTitleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        commonTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        etCityName = findViewById(R.id.et_city_name);
        rvCity = findViewById(R.id.rv_city);
        slideBar = findViewById(R.id.slideBar);
        pickCityAdapter = new PickCityAdapter();
        rvCity.setLayoutManager(new LinearLayoutManager(this));
        rvCity.setAdapter(pickCityAdapter);

        headerView = getLayoutInflater().inflate(R.layout.layout_city_header, (ViewGroup) rvCity.getParent(), false);
        RecyclerView rvHotCity = headerView.findViewById(R.id.rv_hot_city);
        rvHotCity.setLayoutManager(new GridLayoutManager(this, 3));
        floatingItemDecoration = new FloatingItemDecoration(this, getResources().getColor(R.color.divider_normal), 100f, 1f);
        // Section title rows are 27dp tall.
        floatingItemDecoration.setTitleHeight(UiUtils.dp2px(this, 27));
        floatingItemDecoration.setShowFloatingHeaderOnScrolling(true); //滚动显示header
        rvCity.addItemDecoration(floatingItemDecoration);
        llm = new LinearLayoutManager(this);
        // Replaces the manager set a few lines above; the slide bar scrolls through this llm
        // instance, so it must be the one attached.
        rvCity.setLayoutManager(llm);

        slideBar.setOnTouchingLetterChangedListener(new SlideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s, int y) {
                // Looks up where the touched letter's group starts; a letter absent from the map
                // yields -1. The list then scrolls there, offset by the touch's y value.
                int position = letterIndexes.get(s) == null ? -1 : letterIndexes.get(s);
                llm.scrollToPositionWithOffset(position, y);
            }
        });
        pickCityAdapter.setOnItemClickListener(((adapter, view, position) -> {
            Intent intent = new Intent();
            intent.putExtra("country", pickCityAdapter.getItem(position).getCityId());
            intent.putExtra("countryName", pickCityAdapter.getItem(position).getCityName());
            // Returns result code 200 with the ISO country code under "country" and the display
            // name under "countryName".
            setResult(200,intent);
            finish();
        }));
    }

    private void initSearch() {
        etCityName.setIconifiedByDefault(false);//关闭增加了图标的搜索
        etCityName.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                LogPrint.print_s("onQueryTextSubmit--->"+query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogPrint.print_s("onQueryTextChange--->"+newText);
                // Text can change before the pool thread has assigned cityVoList; skipping then
                // avoids working on a null list.
                if (cityVoList == null) {
                    return false;
                }
                // An empty query matches every name, because contains("") is true, so clearing the
                // box restores the full list.
                setListViewData(searchData(newText));
                return false;
            }
        });
    }

    private List<CityVo> searchData(String s) {
        cityVoList.clear();
        for (CityVo cityVo : list) {
            // Matching is a case-sensitive substring test on the localized display name.
            if (cityVo.getCityName().contains(s)) {
                cityVoList.add(cityVo);
            }
        }
        return cityVoList;
    }
    private void setListViewData(List<CityVo> list) {

        // With no scheduler given, both steps run synchronously on the calling thread (the UI
        // thread here), so sortData may touch the adapter directly.
        Observable.just(list)
                .doOnNext(new Consumer<List<CityVo>>() {
                    @Override
                    public void accept(List<CityVo> cityVoList) throws Exception {
                        setPingyin(cityVoList);
                    }
                })
                .doOnNext(new Consumer<List<CityVo>>() {
                    @Override
                    public void accept(List<CityVo> cityVoList) throws Exception {
                        sortData(cityVoList);
                    }
                }).subscribe(new Consumer<List<CityVo>>() {
            @Override
            public void accept(List<CityVo> cityVoList) throws Exception {
                Log.d("aaaaa","aaaa");

            }
        });
    }

    private void initDb() {
        cityVoList = getAllLocale();

        // Runs on the pool thread; doData posts only the sort step back to the UI thread.
        doData(cityVoList);
        Log.i("cityName", "cityVoList = " + cityVoList.toString());
    }

    public List<CityVo> getAllLocale(){
        List<CityVo> list=new ArrayList<>();
        // Country names come out in the language of the device default locale.
        Locale defaultLocale=Locale.getDefault();
        // ISO3 codes are three letters, so China's default locale gives "CHN" and turns pinyin
        // keys on.
        if (defaultLocale.getISO3Country().toUpperCase().equals("CHN")) {
            LogPrint.print_s("pin ---- > 国内");
            pin = true;
        }
        for (String countryCode:Locale.getISOCountries()){
            // An empty language with only a country code makes getDisplayCountry return just the
            // country's name, translated into the default locale's language.
            Locale locale = new Locale("", countryCode);
            CityVo cityVo = new CityVo();
            //返回给定语言的本地化名称
            cityVo.setCityName(locale.getDisplayCountry(defaultLocale));
            if(pin) {
                cityVo.setPinYin(PinyinUtil.getPingYin(cityVo.getCityName()));
            }else {
                // Without pin, the display name itself is the sort key, so ordering follows
                // String.compareTo on those names.
                cityVo.setPinYin(locale.getDisplayCountry(defaultLocale));
            }
            cityVo.setCityId(countryCode);
            //返回此语言环境的本地化国家/区域名称，该名称适合向用户显示。
            cityVo.setParentId(locale.getDisplayCountry(defaultLocale));
            list.add(cityVo);
            // Each entry goes into both the returned working list and the master list, sharing the
            // same CityVo objects.
            this.list.add(cityVo);
        }
        return list;
    }
    private void doData(List<CityVo> cityVoList) {

        Observable.just(cityVoList)
                .doOnNext(new Consumer<List<CityVo>>() {
                    @Override
                    public void accept(List<CityVo> cityVoList) throws Exception {
                        // Pinyin conversion stays on the pool thread; only the adapter work below
                        // needs the UI thread.
                        setPingyin(cityVoList);
                    }
                })
                .doOnNext(new Consumer<List<CityVo>>() {
                    @Override
                    public void accept(final List<CityVo> cityVoList) throws Exception {
                        // sortData replaces adapter data and header views, so it is posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortData(cityVoList);
                            }
                        });
                    }
                }).subscribe(new Consumer<List<CityVo>>() {
            @Override
            public void accept(List<CityVo> cityVoList) throws Exception {
                Log.d("aaaaa","aaaa");

            }
        });
    }

    private List<CityVo> setPingyin(List<CityVo> cityVoList) {

        // When pin is false, sort keys keep the display names set in getAllLocale.
        if(pin) {
            for (CityVo cityVo : cityVoList) {
                cityVo.setPinYin(PinyinUtil.getPingYin(cityVo.getCityName()));
            }
        }
        return cityVoList;
    }

    private void sortData(List<CityVo> cityVoList) {
        keys = new HashMap<>();
        letterIndexes.clear();
        Observable.fromIterable(cityVoList).toSortedList(new Comparator<CityVo>() {
            @Override
            public int compare(CityVo o1, CityVo o2) {
                return o1.getPinYin().compareTo(o2.getPinYin());
            }
        }).subscribe(new Consumer<List<CityVo>>() {
            @Override
            public void accept(List<CityVo> data) {
                pickCityAdapter.removeAllHeaderView();
                pickCityAdapter.addHeaderView(headerView);
                // The header view occupies adapter position 0, so data item i sits at adapter
                // position i+1.
                pickCityAdapter.setNewData(data);

                if (data.size() > 0) {
                    // The first group is mapped to position 0, the header row, so picking its
                    // letter scrolls to the very top.
                    String firstChar = data.get(0).getPinYin().substring(0, 1).toUpperCase();
                    keys.put(0, firstChar);
                    letterIndexes.put(firstChar, 0);
                }
                for (int i = 0; i < data.size(); i++) {
                    if (i < data.size() - 1) {
                        String letter = data.get(i).getPinYin().substring(0, 1).toUpperCase();
                        String nextLetter = data.get(i + 1).getPinYin().substring(0, 1).toUpperCase();

                        if (!letter.equals(nextLetter)) {
                            // A letter change between data items i and i+1 starts a new group at
                            // adapter position i+2. For keys "Aa", "Ab", "Ba", the change at i=1
                            // maps "B" to position 3, where data item 2 sits after the header.
                            keys.put(i + 2, nextLetter);
                            letterIndexes.put(nextLetter, i + 2);
                        }
                    }
                }
                // Handed over after the loop so the decoration receives the complete map for this
                // sort.
                floatingItemDecoration.setKeys(keys);
            }
        });
    }
}

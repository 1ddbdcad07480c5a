/*
 * Lets the user pick a place on a map and returns it to the caller as an activity result. onCreate
 * wires the list, the search box and the map, then starts a location client whose listener writes
 * each location reading into the shared latitude, longitude and city fields. The first reading
 * centres the map, puts the current address in the list header and starts a nearby search. Nearby
 * and typed city searches both report back through onGetPoiResult, which refills the adapter.
 * Tapping the header or a result drops a marker and stores address and coordinate, and the finish
 * view returns those two values with RESULT_OK.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.drabelix.reader.internal.adapter.AddressAdapter;
import com.drabelix.reader.internal.entity.MyPoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PositionActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener , APActionBar.OnActionBarListener,
        OnGetPoiSearchResultListener, OnGetSuggestionResultListener {
    private ListView listView;
    private AddressAdapter adapter;
    private EditText searchEdit;
    private TextView nameView;
    private View headerView;
    private Marker marker;
    private ImageView selectIcon;
    private TextView finishView;
    private APActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and view ids are looked up by resource name strings rather than by generated
        // constants, so each name here must match a resource.
        setContentView(ResourceUtil.getLayoutId(context, "activity_position_layout"));
        initActionBar();
        listView = (ListView)findViewById(ResourceUtil.getId(this, "list_view"));
        searchEdit = (EditText)findViewById(ResourceUtil.getId(this, "edit_text_search"));
        finishView = (TextView)findViewById(ResourceUtil.getId(this, "finsh_click"));
        finishView.setOnClickListener(this);
        // A new search starts after every edit of the box, so typing five characters issues five
        // searches in turn, and their results refill the list as they arrive.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                // city stays null until a location reading supplies one, so early searches use
                // this fixed default city name, which then stays in the field until the next
                // reading overwrites it.
                if (TextUtils.isEmpty(city)) {
                    city = "北京";
                }

                // Clearing the box goes back to the nearby search around the last reading; before
                // any reading latitude and longitude are still 0.0, 0.0.
                if (!TextUtils.isEmpty(keyword)) {
                    searchInCity(city, keyword);
                } else {
                    searchNearby();
                }
            }
        });
        // The adapter starts empty and is filled only by onGetPoiResult.
        adapter = new AddressAdapter(context, new ArrayList<MyPoiInfo>());
        headerView = createHeaderView();
        // The header takes list position 0, so onItemClick subtracts the header count to reach
        // adapter indices.
        listView.addHeaderView(headerView, null, true);
        listView.setAdapter(adapter);
        // Hidden until the first location reading fills in its address text.
        headerView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);

        // 初始化搜索模块，注册搜索事件监听
        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(this);

        suggestionSearch = SuggestionSearch.newInstance();
        suggestionSearch.setOnGetSuggestionResultListener(this);

        mapView = (MapView)findViewById(ResourceUtil.getId(this, "bmapView"));
        baiduMap = mapView.getMap();
        // The my-location layer must be on for setMyLocationData in the listener to draw the
        // current position.
        baiduMap.setMyLocationEnabled(true);
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Readings come in the "bd09ll" coordinate type, and those values pass unchanged into the
        // map, the nearby search and the coordinate string returned to the caller.
        option.setCoorType("bd09ll");
        // A 1000 ms scan span makes the client report again and again, about once a second, so the
        // position fields keep changing after the first reading.
        option.setScanSpan(1000);
        // Requesting all address fields is what lets the listener read the city and the address
        // string from each reading.
        option.setAddrType("all");
        locationClient.setLocOption(option);
        locationClient.start();

    }


    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("位置");
        actionBar.setOnActionBarListener(this);
    }

    public LocationReceiver locationListener = new LocationReceiver();
    LocationClient locationClient;
    MapView mapView;
    BaiduMap baiduMap;
    private MyLocationData locationData;
    private float accuracy;
    private String city;
    /**
     * Both stay 0.0 until the first reading; each later reading overwrites them, and searchNearby
     * and a header tap read them.
     */
    private double latitude = 0.0, longitude = 0.0; //当前位置纬度，经度
    /**
     * coordinate holds "latitude,longitude" text and address holds a name for the last choice;
     * both are null until the header or a list item is tapped.
     */
    private String coordinate, address;
    /**
     * Cleared by the first reading so that centring, the header text and the first nearby search
     * happen once.
     */
    boolean firstLocate = true;
    /**
     * Passed into each location data as the heading; this class never changes it from 0.
     */
    private int direction = 0; //设置方向
    private PoiSearch poiSearch = null;
    private SuggestionSearch suggestionSearch = null;

    @Override
    protected void onPause() {
        // The map view is told of pause and resume so that it follows the activity lifecycle.
        mapView.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // Searches and the location client are released before the map view; mapView is then set
        // to null, which the listener checks, so a reading that arrives after destroy is ignored.
        poiSearch.destroy();
        suggestionSearch.destroy();
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    public class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null reading, or one delivered after onDestroy cleared mapView, is dropped without
            // touching any field.
            if (location == null || mapView == null) {
                return;
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getRadius();
            city = location.getCity();
            // The drawn position takes the reading's radius as its accuracy and the direction
            // field as its heading.
            locationData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(direction)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locationData);
            if (firstLocate) {
                firstLocate = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                // Zoom 18 frames the first reading closely; later readings move the position mark
                // but do not recentre the map.
                builder.target(ll).zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                final String addrStr = location.getAddrStr();
                // The header text is set 100 ms later through the text view's own post queue, and
                // only then is the header shown, so it never appears without an address.
                nameView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameView.setText(addrStr);
                        headerView.setVisibility(View.VISIBLE);
                    }
                }, 100);

                // The first nearby search is started on a separate thread; its results still come
                // back through onGetPoiResult.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchNearby();
                    }
                }).start();
            }
        }

        @Override
        public void onConnectHotSpotMessage(String arg0, int arg1) {
        }
    }

    /**
     * Results from both the nearby and the city search arrive here; each PoiInfo is wrapped in an
     * unselected MyPoiInfo and the new list replaces the adapter's. A null or empty result leaves
     * the previous list on screen.
     */
    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        List<PoiInfo> list = new ArrayList<>();
        List<MyPoiInfo> infoList = new ArrayList<>();
        if (poiResult != null && poiResult.getAllPoi() != null && poiResult.getAllPoi().size() > 0) {
            list.addAll(poiResult.getAllPoi());
            if (list != null && list.size() > 0) {
                for (int i= 0; i < list.size(); i++){
                    MyPoiInfo info = new MyPoiInfo();
                    info.setPoiInfo(list.get(i));
                    info.setSelected(false);
                    infoList.add(info);
                }
            }
            adapter.setPoiList(infoList);
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }


    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }


    @Override
    public void onGetSuggestionResult(SuggestionResult suggestionResult) {
        // Suggestion entries whose key is null are skipped while the keys are gathered.
        if (suggestionResult == null
                || suggestionResult.getAllSuggestions() == null) {
        } else {
            List<String> suggestionKeys = new ArrayList<>();
            for (SuggestionResult.SuggestionInfo info : suggestionResult.getAllSuggestions()) {
                if (info.key != null) {
                    suggestionKeys.add(info.key);
                }
            }
        }
    }


    /**
     * The header and the finish view share this handler and are told apart by reference.
     */
    @Override
    public void onClick(View view) {
        // Choosing the header clears any list selection and records the last reading; with
        // latitude 39.9 and longitude 116.4 the stored coordinate is "39.9,116.4", and the address
        // is whatever text the header shows.
        if (headerView == view) {
            adapter.clearSelection();
            showMarker(latitude, longitude);
            coordinate = latitude + "," + longitude;
            address = nameView.getText().toString();
        } else if (finishView == view) {
            // The result carries only these two extras; if nothing was chosen, both are null.
            Intent intent = new Intent();
            intent.putExtra("address", address);
            intent.putExtra("coordinate", coordinate);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i counts the header, so with one header a tap at i = 1 reads adapter item 0; the same
        // offset is used to mark the selection.
        PoiInfo info = adapter.getPoiList().get(i-listView.getHeaderViewsCount()).getPoiInfo();
        showMarker(info.location.latitude, info.location.longitude);
        adapter.selectPosition(i-listView.getHeaderViewsCount());
        // The stored address is the place's name taken from the search result.
        coordinate = info.location.latitude + "," + info.location.longitude;
        address = info.name;
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        // Going up closes the screen without calling setResult, so the caller receives no address.
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int actionId, View actionView) {

    }

    private void searchNearby() {
        // Uses a fixed keyword, sorts nearest first, centres on the last reading and asks for up
        // to 30 results per page.
        PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
        nearbySearchOption.keyword("写字楼");
        nearbySearchOption.sortType(PoiSortType.distance_from_near_to_far);
        nearbySearchOption.location(new LatLng(latitude, longitude));
        // Within 1000 m of the last fix.
        nearbySearchOption.radius(1000);
        nearbySearchOption.pageCapacity(30);
        poiSearch.searchNearby(nearbySearchOption);
    }

    private void searchInCity(String city, String keyword) {
        // Searches the typed keyword inside the given city, with the same page size of 30 as the
        // nearby search.
        PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
        citySearchOption.city(city);
        citySearchOption.keyword(keyword);
        citySearchOption.pageCapacity(30);
        poiSearch.searchInCity(citySearchOption);
    }

    //创建当前位置的列表头部
    private View createHeaderView() {
        // The header reuses the list item layout with its second text line hidden.
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "address_item_layout"), null);
        nameView = (TextView)view.findViewById(ResourceUtil.getId(context, "name"));
        view.findViewById(ResourceUtil.getId(context, "adrees")).setVisibility(View.GONE);
        selectIcon = (ImageView)view.findViewById(ResourceUtil.getId(context, "select_icon"));

        // A header tap goes to onClick, which recognises the header by reference.
        view.setOnClickListener(this);
        return view;
    }

    //在地图上绘制标记并移动到该位置
    private void showMarker(double latitude, double longitude) {
        //移除上一个标记
        if (marker != null) {
            marker.remove();
        }
        //构建Marker图标
        LatLng latLng = new LatLng(latitude, longitude);
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(ResourceUtil.getDrawableId(context, "icon_gcoding"));
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap)
                .zIndex(9)
                .draggable(true);
        //在地图上添加Marker，并显示
        marker = (Marker) baiduMap.addOverlay(option);
        // The camera move is posted 100 ms later on a new Handler bound to the calling thread's
        // looper; both callers are click handlers on the main thread.
        final MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                baiduMap.animateMapStatus(statusUpdate);
            }
        }, 100);
    }
}

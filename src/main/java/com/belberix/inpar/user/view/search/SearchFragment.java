/*
 * Builds a scrolling discovery screen with several sections: a picture banner, a cos grid, a
 * square grid, an exhibition list, a product grid and a list of TCInfo rows. It also has a fixed
 * icon grid and header links that open list screens with a type code. onCreateView inflates the
 * layout, initView binds each view and click handler to its backing list, and then getData fires
 * one request per section. Each callback refills its own list in place and notifies the adapter
 * built over that list. Pull-to-refresh and update() both run getData again.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.home.IconInfo;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.search.tc.TCDetailActivity;
import com.belberix.inpar.user.view.search.tc.TCHomeAdapter;
import com.belberix.inpar.user.widget.MyGridView;
import com.belberix.inpar.user.widget.MyListView;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * The fragment is its own refresh listener and header click listener, so initView hands `this` to
 * the swipe layout and to each ll_ view, and onRefresh and onClick below receive those events.
 */
public class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    MyGridView gv,gv_cos,gv_square,gv_product;
    MyListView
            lv_exhibition,lv_tc;
    Banner _banner;
    private View view;
    /**
     * Both values go into the query string of the GETCONTENTS requests. In the code shown, page is
     * only ever 1, because update() sets it back to 1.
     */
    private int page = 1, pagesize = 4;
    SwipeRefreshLayout _swipeRefresh;
    private CosHomeAdapter _cosAdapter,_squareAdapter;
    /**
     * The adapters are constructed over these exact list objects, so the callbacks must change
     * their contents in place and never assign a new list to these fields, or the adapters would
     * keep drawing the old list.
     */
    private List<Contents> _cosData = new ArrayList<>(), _squareData = new ArrayList<>(),_exhibitionData=new ArrayList<>();
    private TCHomeAdapter _tcAdapter;
    private List<TCInfo> _tcData=new ArrayList<>();
    private ProductHomeAdapter _productAdapter;
    private List<Contents> _productData=new ArrayList<>();
    private ExhibitionAdapter _exhibitionAdapter;
    /**
     * Only update() uses this field, to scroll back to the top.
     */
    ScrollView _scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        // initView must run first, because the request callbacks started by getData use
        // _swipeRefresh, _banner and the adapters that initView creates.
        initView();
        getData();
        return view;
    }

    private void initView() {
        view.findViewById(R.id.ll_search).setOnClickListener(this);
        view.findViewById(R.id.ll_cos).setOnClickListener(this);
        view.findViewById(R.id.ll_square).setOnClickListener(this);
        view.findViewById(R.id.ll_exhibition).setOnClickListener(this);
        view.findViewById(R.id.ll_tc).setOnClickListener(this);
        view.findViewById(R.id.ll_product).setOnClickListener(this);
        _scrollView=(ScrollView)view.findViewById(R.id.scrollView);

        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _swipeRefresh.setOnRefreshListener(this);
        // Measures the refresh layout before the indicator is switched on. The spinner is
        // requested here, in onCreateView, before the view has been laid out.
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);
        // The screen width is in pixels. It sizes the banner below.
        int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        _banner = (Banner) view.findViewById(R.id.banner);
        // The banner is as wide as the screen and half as tall, truncated by the int cast. For
        // example, 1080 px gives 540 px and 1081 px gives 540.5, which becomes 540.
        _banner.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, (int) (mScreenWidth * 0.5)));
        _banner.setIndicatorGravity(BannerConfig.RIGHT);
        // The order of these five icons matters, because the click switch below maps the grid
        // position to a destination by index.
        final List<IconInfo> iconList = new ArrayList<>();
        iconList.add(new IconInfo(getString(R.string.cos), R.drawable.cosbtn));
        iconList.add(new IconInfo(getString(R.string.daily), R.drawable.dailybtn));
        iconList.add(new IconInfo(getString(R.string.second), R.drawable.secondbtn));
        iconList.add(new IconInfo(getString(R.string.activity), R.drawable.activitybtn));
        iconList.add(new IconInfo(getString(R.string.square), R.drawable.squarebtn));
        gv = (MyGridView) view.findViewById(R.id.gv);
        gv.setAdapter(new IconAdapter(getActivity(), iconList));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent;
                Bundle bundle = new Bundle();
                // Position i is the index into iconList. For example, tapping the second icon (i =
                // 1) opens NormalActivity with type 6. Positions 0, 2 and 4 lead to the same
                // screens and types as the ll_cos, ll_product and ll_square header links in
                // onClick.
                switch (i) {
                    case 0:
                        intent = new Intent(getActivity(), HotNewActivity.class);
                        bundle.putInt("type", 10);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), NormalActivity.class);
                        bundle.putInt("type", 6);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), HotNewActivity.class);
                        bundle.putInt("type", 5);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(getActivity(), NormalActivity.class);
                        bundle.putInt("type", 3);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(getActivity(), NormalActivity.class);
                        bundle.putInt("type", 2);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                }
            }
        });
        gv_cos = (MyGridView) view.findViewById(R.id.gv_cos);
        // The adapter wraps _cosData itself, and the ItemTypes 10 callback in getData refills it.
        _cosAdapter = new CosHomeAdapter(getActivity(), _cosData);
        gv_cos.setAdapter(_cosAdapter);
        gv_cos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The position indexes the same list the adapter draws from.
                bundle.putSerializable("content", _cosData.get(i));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        gv_square = (MyGridView) view.findViewById(R.id.gv_square);
        _squareAdapter = new CosHomeAdapter(getActivity(), _squareData);
        gv_square.setAdapter(_squareAdapter);
        gv_square.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("content", _squareData.get(i));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        lv_exhibition = (MyListView) view.findViewById(R.id.lv_exhibition);
        _exhibitionAdapter = new ExhibitionAdapter(getActivity(),_exhibitionData);
        lv_exhibition.setAdapter(_exhibitionAdapter);
        lv_exhibition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("content", _exhibitionData.get(i));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        lv_tc = (MyListView) view.findViewById(R.id.lv_tc);
        _tcAdapter = new TCHomeAdapter(getActivity(), _tcData);
        lv_tc.setAdapter(_tcAdapter);
        lv_tc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The row is passed under the key "tc" instead of "content". It is the TCInfo
                // whose list fields getData filled in when it split imgs and tags.
                bundle.putSerializable("tc", _tcData.get(i));
                Intent intent = new Intent(getActivity(), TCDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        gv_product=(MyGridView) view.findViewById(R.id.gv_product);
        _productAdapter=new ProductHomeAdapter(getActivity(),_productData);
        gv_product.setAdapter(_productAdapter);
        gv_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("content", _productData.get(i));
                // Product rows open ProductDetailActivity, not DetailActivity like the other
                // content grids.
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onRefresh() {
        // The indicator stays on until the ItemTypes 10 callback runs, not until all six requests
        // have finished.
        _swipeRefresh.setRefreshing(true);
        getData();
    }

    /**
     * Sends six independent requests whose responses may arrive in any order. Each response fills
     * only its own section. A failed section keeps its previous contents.
     */
    private void getData() {
        // The banner request sends no page or pagesize. If it fails, nothing happens: the banner
        // keeps whatever images it had, which is none on the first load.
        OkHttpUtils
                .post()
                .url(FinalData.GETHBANNER + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        // A new Gson is made for each response. The rows are mapped onto Contents
                        // one at a time below.
                        Gson gson = new Gson();
                        try {
                            JSONObject result = new JSONObject(response);
                            // If "Rows" is missing or is not an array, this throws a
                            // JSONException. The catch below only logs it, so the banner is left
                            // unchanged.
                            JSONArray rows = result.getJSONArray("Rows");
                            final List<Contents> bannerList = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                // rows.getString(i) returns the row object as JSON text, which
                                // Gson then maps onto Contents.
                                Contents contentsInfo = gson.fromJson(rows.getString(i), Contents.class);
                                bannerList.add(contentsInfo);
                            }

                            ArrayList<String> stringList = new ArrayList<>();
                            // Only rows with at least one main image link add a picture, and only
                            // the first link of each is used. Other rows are dropped from bannerList,
                            // so picture i opens row i.
                            for (int i = 0; i < bannerList.size(); i++) {
                                if(bannerList.get(i).getMainImageLinks().size()>0) {
                                    String phototUrl = bannerList.get(i).getMainImageLinks().get(0);
                                    stringList.add(phototUrl);
                                } else {
                                    bannerList.remove(i--);
                                }
                            }
                            // Every banner response sets the loader, images and click handler
                            // again before calling start(), so a refresh replaces the pictures and
                            // the row mapping together.
                            _banner.setImageLoader(new GlideImageLoader());
                            _banner.setImages(stringList);
                            _banner.setOnBannerListener(new OnBannerListener() {
                                @Override
                                public void OnBannerClick(int i) {
                                    Bundle bundle = new Bundle();
                                    // bannerList is a final local that this listener captures.
                                    // Each response builds its own list, so clicks resolve against
                                    // the list from the response that set the listener last.
                                    bundle.putSerializable("content", bannerList.get(i));
                                    Intent intent;
                                    // Rows with item type 3 open VoteDetailActivtiy. Every other
                                    // type opens DetailActivity.
                                    if (bannerList.get(i).getItemType() == 3) {
                                        intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                                    } else {
                                        intent = new Intent(getActivity(), DetailActivity.class);
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            _banner.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // With page 1 and pagesize 4, the query becomes "?acccode=" + Acccode +
        // "&page=1&pagesize=4". ItemTypes and UserId go in the form body, and ItemTypes decides
        // which section's rows come back.
        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("ItemTypes", "10")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request switches the indicator off, so a pull-to-refresh that
                        // fails does not leave the spinner running.
                        _swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray rows = result.getJSONArray("Rows");
                            List<Contents> _contentsList = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                Contents contentsInfo = gson.fromJson(rows.getString(i), Contents.class);
                                _contentsList.add(contentsInfo);
                            }
                            // Clearing and then adding keeps the same list object that _cosAdapter
                            // wraps. notifyDataSetChanged makes the grid redraw from it.
                            _cosData.clear();
                            _cosData.addAll(_contentsList);
                            _cosAdapter.notifyDataSetChanged();
                            // Only this ItemTypes 10 request turns the refresh indicator off, also
                            // when it fails; the other four leave it as it is.
                            _swipeRefresh.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response goes through the same path as a network error.
                            // The null call is harmless, because onError here reads none of its
                            // arguments.
                            onError(null, e, id);
                        }
                    }

                });
        // This is the same request shape with ItemTypes 2, and it fills the square grid. Errors
        // and bad JSON leave the grid's previous rows in place.
        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode+"&page="+page+"&pagesize="+pagesize )
                .addParams("ItemTypes", "2")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray rows = result.getJSONArray("Rows");
                            List<Contents> _contentsList = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                Contents contentsInfo = gson.fromJson(rows.getString(i), Contents.class);
                                _contentsList.add(contentsInfo);
                            }
                            _squareData.clear();
                            _squareData.addAll(_contentsList);
                            _squareAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The exhibition section asks for 3 rows instead of the pagesize field. Its ItemTypes 1
        // matches the type that the ll_exhibition link passes in onClick.
        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode+"&page="+page+"&pagesize=3")
                .addParams("ItemTypes", "1")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray rows = result.getJSONArray("Rows");
                            List<Contents> _contentsList = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                Contents contentsInfo = gson.fromJson(rows.getString(i), Contents.class);
                                _contentsList.add(contentsInfo);
                            }
                            _exhibitionData.clear();
                            _exhibitionData.addAll(_contentsList);
                            _exhibitionAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

        // ItemTypes 5 fills the product grid. It is the same value the ll_product link and the
        // third icon pass as "type".
        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("ItemTypes", "5")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray rows = result.getJSONArray("Rows");
                            List<Contents> _contentsList = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                Contents contentsInfo = gson.fromJson(rows.getString(i), Contents.class);
                                _contentsList.add(contentsInfo);
                            }
                            _productData.clear();
                            _productData.addAll(_contentsList);
                            _productAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // This request always asks for page 1 and sends no UserId form parameter, unlike the
        // others.
        OkHttpUtils
                .post()
                .url(FinalData.GETHOTTC + "?acccode=" + FinalData.Acccode + "&page=1&pagesize=" + pagesize)
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONArray rows = new JSONObject(response).getJSONArray("Rows");
                            List<TCInfo> _list = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                TCInfo tc = gson.fromJson(rows.getString(i), TCInfo.class);
                                // Split as TCFragment does, for TCDetailActivity's header.
                                if (!TextUtils.isEmpty(tc.getImgs())) {
                                    // For example, imgs "a.jpg;b.jpg" becomes ["a.jpg", "b.jpg"].
                                    // Null or empty strings skip the split, so the list fields
                                    // stay as Gson left them. Arrays.asList gives a fixed-size
                                    // list.
                                    tc.setImgsList(Arrays.asList(tc.getImgs().split(";")));
                                }
                                if (!TextUtils.isEmpty(tc.getTags())) {
                                    tc.setTagsList(Arrays.asList(tc.getTags().split(";")));
                                }
                                _list.add(tc);
                            }
                            _tcData.clear();
                            _tcData.addAll(_list);
                            _tcAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The banner calls displayImage for each entry passed to setImages. Here every entry is a URL
     * string taken from a row's first main image link.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // Glide loads the path asynchronously into the banner's own ImageView, using the
            // context that the banner supplies.
            Glide.with(context).load(path).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle = new Bundle();
        // The case is chosen by the clicked view's id. For example, ll_tc opens HotNewActivity
        // with type 1000, and ll_search opens SearchResultActivity with no extras.
        switch (v.getId()) {
            case R.id.ll_search:
                intent = new Intent(getActivity(), SearchResultActivity.class);
                startActivity(intent);
            break;
            case R.id.ll_cos:
                intent = new Intent(getActivity(), HotNewActivity.class);
                bundle.putInt("type", 10);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_exhibition:
                intent = new Intent(getActivity(), NormalActivity.class);
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_tc:
                intent = new Intent(getActivity(), HotNewActivity.class);
                bundle.putInt("type", 1000);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_square:
                intent = new Intent(getActivity(), NormalActivity.class);
                bundle.putInt("type", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_product:
                intent = new Intent(getActivity(), HotNewActivity.class);
                bundle.putInt("type",5);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

        }
    }

    /**
     * Scrolls to the top, shows the spinner and reloads every section, the same as a
     * pull-to-refresh.
     */
    public void update(){
        _scrollView.fullScroll(ScrollView.FOCUS_UP);
        _swipeRefresh.setRefreshing(true);
        // getData reads page when it builds the URLs, so the reset must come before that call.
        page=1;
        getData();
    }


}

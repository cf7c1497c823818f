/*
 * Shows a list of product images fetched from the server. onCreateView inflates the layout, reads
 * the "content" argument, builds the list over an empty data list, then posts a request whose
 * reply fills that list. When the reply arrives, the adapter and click handler are set again over
 * the fetched URLs. Tapping a row opens PicDetailActivity with a list of paths and the tapped
 * position.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.product.ProductReal;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.view.ImageAdapter;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品正品
 */
public class ProductRealFragment extends Fragment {
    public static final String TAG = ProductRealFragment.class.getSimpleName();
    //界面
    View view;
    //图片列表
    MyLinearLayoutForListView _imageListView;
    //适配器
    ImageAdapter _imageAdapter;
    Contents content;
    /**
     * Filled only by the server reply, so the list shows no rows until the reply arrives, and none
     * at all if the request fails.
     */
    ArrayList<String> _iamgeData = new ArrayList<>();//图片数据

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_productreal, container,false);
        content = (Contents) getArguments().getSerializable("content");
        // initView must run before getData, because the reply handler reuses _imageListView and
        // the data list built here.
        initView();
        getData();
        return view;
    }

    /**
     * 初始化界面
     */
    private void initView(){
        _imageListView = (MyLinearLayoutForListView)view.findViewById(R.id.lv_image);
        _imageAdapter = new ImageAdapter(getActivity(),_iamgeData);
        _imageListView.setAdapter(_imageAdapter);
        _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
            @Override
            public void onItemClicked(View v, Object o,int position) {
                Intent intent = new Intent(getActivity(),PicDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("path",content.getImageLinks());
                bundle.putInt("position",position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }


    /**
     * 获得数据
     */
    private void getData() {
        // Posts the product's cyj_id as a form parameter, with the account code in the query
        // string and headers from ActivityUtil.
        OkHttpUtils.post().url(FinalData.GETPRODUCTREAL + "?acccode=" + FinalData.Acccode)
                .addParams("cyj_id", content.getCYJ_Id())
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
                            // The reply is a JSON object whose "Rows" array holds one product
                            // record per entry. Each record is turned into a ProductReal with Gson
                            // and only its image URL is kept, in order, so three rows give three
                            // URLs at positions 0, 1 and 2.
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            for (int i = 0; i < array.length(); i++) {
                                ProductReal productReal = gson.fromJson(array.getString(i), ProductReal.class);
                                _iamgeData.add(productReal.getImageUrl());
                            }
                            // A new adapter over the now filled list is set so the view shows the
                            // fetched images.
                            _imageAdapter = new ImageAdapter(getActivity(),_iamgeData);
                            _imageListView.setAdapter(_imageAdapter);
                            _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
                                @Override
                                public void onItemClicked(View v, Object o, int position) {
                                    Intent intent = new Intent(getActivity(),PicDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    // Sends the fetched URLs, so tapping position 1 opens the
                                    // second fetched image.
                                    bundle.putSerializable("path",_iamgeData);
                                    bundle.putInt("position",position);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        } catch (JSONException e) {
                            // On a malformed reply only the stack trace is printed. URLs added
                            // before the bad entry stay in _iamgeData, and the adapter and click
                            // handler are not replaced.
                            e.printStackTrace();
                        }
                    }
                });
    }
}

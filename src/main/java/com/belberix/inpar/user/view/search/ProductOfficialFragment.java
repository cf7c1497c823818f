/*
 * Shows the image links carried by the "content" argument as a list, and opens a full picture
 * screen at the tapped image when a row is clicked. onCreateView inflates the layout, reads the
 * argument and then wires the list in initView, so the argument must be set before the fragment
 * builds its view.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.view.ImageAdapter;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;

public class ProductOfficialFragment extends Fragment {
    public static final String TAG = ProductOfficialFragment.class.getSimpleName();

    //界面
    View view;
    //图片列表
    MyLinearLayoutForListView _imageListView;

    Contents content;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_productreal, container,false);
        // Read before initView, because both the adapter and the click handler use its image
        // links.
        content = (Contents) getArguments().getSerializable("content");

        initView();
        return view;
    }

    /**
     * 初始化界面
     */
    private void initView(){
        _imageListView = (MyLinearLayoutForListView)view.findViewById(R.id.lv_image);
        _imageListView.setAdapter(new ImageAdapter(getActivity(),content.getImageLinks()));
        _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
            @Override
            public void onItemClicked(View v, Object o,int position) {
                // The whole link list goes with the tapped position, so PicDetailActivity can
                // start on, say, the third image (position 2) and still page through the rest.
                Intent intent = new Intent(getActivity(),PicDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("path",content.getImageLinks());
                bundle.putInt("position",position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}

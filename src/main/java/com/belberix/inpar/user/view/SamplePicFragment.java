/*
 * Shows one image in a fragment and can switch it to a "raw/" variant of the same path. onCreate
 * reads "path" and "position" from the arguments. A tap on tv_show loads the new path, writes it
 * into the host PicDetailActivity's pathlist at this position, and hides the button.
 */
package com.belberix.inpar.user.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;

import java.util.UUID;

public class SamplePicFragment extends Fragment {
    private String path;
    View view;
    ImageView iv_pic;
    TextView tv_show;
    private int taskId = UUID.randomUUID().hashCode();
    int position;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must contain "path"; "position" defaults to 0 when it is absent.
        path = bundle.getString("path");
        position = bundle.getInt("position",0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_samplepic, container, false);
        iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
        tv_show = (TextView) view.findViewById(R.id.tv_show);
        Glide.with(getActivity()).load(path).into(iv_pic);
        tv_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuilder sb=new StringBuilder(path);
                // The offset 6 is the length of "/news/", so .../news/a.jpg becomes
                // .../news/raw/a.jpg. If "/news/" is absent, indexOf returns -1 and "raw/" is
                // inserted at index 5.
                sb.insert(path.indexOf("/news/")+6,"raw/");
                Glide.with(getActivity()).load(sb.toString()).into(iv_pic);
                // The cast requires the host activity to be a PicDetailActivity, so that the
                // switched path can be stored in its list.
                activity= (PicDetailActivity) getActivity();
                activity.pathlist.set(position,sb.toString());
                tv_show.setVisibility(View.GONE);
            }
        });
        return view;
    }

    private PicDetailActivity activity;
}

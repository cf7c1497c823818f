/*
 * Adapter for the product grid: each Contents becomes an item_producthome row showing its subject,
 * first image, company, price and a sound icon. A recycled row view is reused when one is given.
 * Every field is set on each call, so a reused row never shows the previous product's values.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class ProductHomeAdapter extends AdapterBase<Contents> {

    /**
     * Same list instance the caller passed in, so rows always read the caller's current data.
     */
    private List<Contents> list;
    private Context context;

    public ProductHomeAdapter(Context context, List<Contents> data) {
        super(context, data);

        this.list = data;
        this.context = context;

    }



    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_producthome, parent, false);

        }

        TextView subject = ActivityUtil.get(convertView, R.id.subject);

        ImageView iv_first = ActivityUtil.get(convertView, R.id.iv_first);

        TextView company = ActivityUtil.get(convertView, R.id.company);

        TextView price = ActivityUtil.get(convertView, R.id.price);

        ImageView iv_sound = ActivityUtil.get(convertView, R.id.iv_sound);

        Contents contents = list.get(position);

        subject.setText(contents.getSubject());

        // Loads the first image link with Glide; a product with no links shows the built-in img
        // drawable.
        if (contents.getMainImageLinks().size() > 0) {
            Glide.with(context).load(contents.getMainImageLinks().get(0))
                    .into(iv_first);
        } else {

            iv_first.setImageResource(R.drawable.img);
        }

        // Empty values are set to "" explicitly so a recycled row does not keep the last product's
        // text.
        if (!TextUtils.isEmpty(contents.getCompany())) {
            company.setText("厂家：" + contents.getCompany());
        } else {
            company.setText("");
        }
        if (!TextUtils.isEmpty(contents.getPrice())) {
            price.setText("价格：" + contents.getPrice());
        } else {
            price.setText("");
        }

        // The sound icon appears only when the product has a non-empty audio link.
        if (TextUtils.isEmpty(contents.getAudioLink())) {
            iv_sound.setVisibility(View.GONE);
        } else {
            iv_sound.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}

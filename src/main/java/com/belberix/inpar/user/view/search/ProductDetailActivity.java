/*
 * Shows one product, passed in the "content" extra, under three tabs (info, official, real) and
 * with a favourite toggle. Each tab fragment is made on its first tap and gets the same product in
 * its arguments. It is then added to fl_product_content by replaceFragment; later taps use
 * showFragment, so fragments are hidden rather than removed. currentFragment tracks the visible
 * tab, and fglist holds every fragment added, so each switch can hide all of them. addFavor and
 * cancelFavor change the icon and content's favourite flag only when the server replies with code
 * "0", so the flag always picks the next request.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends ActivityBase implements View.OnClickListener {

    public static final String TAG = ProductDetailActivity.class.getSimpleName();

    /**
     * Tab fragments stay null until first needed and are then reused, so going back to a tab shows
     * the same instance with its state.
     */
    private ProductInfoFragment _infoFragment;
    private ProductOfficialFragment _officialFragment;
    private ProductRealFragment _realFragment;

    /**
     * The tab now on screen; onClick compares against it so that tapping the active tab does
     * nothing.
     */
    private Fragment currentFragment;

    /**
     * Every fragment added to the container, in the order added; both replaceFragment and
     * showFragment hide all of these before showing one.
     */
    private List<Fragment> fglist = new ArrayList<>();
    /**
     * The product received from the caller; its favourite flag decides between add and cancel, and
     * the network callbacks update it.
     */
    Contents content;

    private TextView _infoText, _officialText,_realText;

    private ImageView _favorImage;

    private View _infoLine,_officialLine,_realLine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragments are restored: setDefaultFragment adds the info tab afresh and fglist knows
        // only the tabs added since.
        super.onCreate(null);
        setContentView(R.layout.activity_productdetail);
        // The caller must put a Contents under "content"; ProductFragment does this when a grid
        // item is tapped.
        content = (Contents) getIntent().getExtras().getSerializable("content");
        // initView needs content to be set, because it reads the favourite flag and the subject.
        initView();
        setDefaultFragment();
    }

    private void initView() {


        _favorImage = (ImageView) findViewById(R.id.favor);


        // The icon starts from the flag the caller passed; after this, only a successful add or
        // cancel reply changes it.
        if (content.isFavorite()) {
            _favorImage.setImageResource(R.drawable.collect_click);
        } else {
            _favorImage.setImageResource(R.drawable.collect);
        }
        _favorImage.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);

        TextView subject = (TextView) findViewById(R.id.subject);
        subject.setText(content.getSubject());


        _infoText = (TextView) findViewById(R.id.info);
        _officialText = (TextView) findViewById(R.id.official);
        _realText = (TextView) findViewById(R.id.real);

        _infoLine = findViewById(R.id.l_info);
        _officialLine = findViewById(R.id.l_official);
        _realLine = findViewById(R.id.l_real);

        _infoText.setOnClickListener(this);
        _officialText.setOnClickListener(this);
        _realText.setOnClickListener(this);



    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.favor:
                // An empty user id counts as logged out: the tap opens LoginActivity and no
                // request is sent.
                if ("".equals(UserUtil.getUserId(ProductDetailActivity.this))) {
                    Intent intent = new Intent(ProductDetailActivity.this, LoginActivity.class);

                    startActivity(intent);
                } else {
                    // The flag flips only on a successful reply, so a failed request leaves it
                    // unchanged and the next tap sends the same request again.
                    if (content.isFavorite()) {
                        cancelFavor();

                    } else {
                        addFavor();

                    }

                }

                break;

            case R.id.info:
                // All three tabs switch the same way: create and add on first use, otherwise show
                // the existing one, then record it as current and turn only its label and
                // underline red.
                if (currentFragment != _infoFragment) {
                    if (_infoFragment == null) {
                        _infoFragment = new ProductInfoFragment();
                        replaceFragment(_infoFragment);
                    } else {
                        showFragment(_infoFragment);
                    }
                    currentFragment = _infoFragment;
                    resetTextColor();
                    _infoText.setTextColor(getResources().getColor(R.color.red));
                    _infoLine.setBackgroundResource(R.color.red);
                }
                break;

            case R.id.official:
                if (currentFragment != _officialFragment) {
                    if (_officialFragment == null) {
                        _officialFragment = new ProductOfficialFragment();
                        Bundle bundle = new Bundle();
                        // The official and real tabs read the product from their arguments, so the
                        // bundle must be set before the fragment is added.
                        bundle.putSerializable("content", content);
                        _officialFragment.setArguments(bundle);

                        replaceFragment(_officialFragment);
                    } else {
                        showFragment(_officialFragment);
                    }
                    currentFragment = _officialFragment;

                    resetTextColor();
                    _officialText.setTextColor(getResources().getColor(R.color.red));
                    _officialLine.setBackgroundResource(R.color.red);
                }
                break;

            case R.id.real:
                if (currentFragment != _realFragment) {
                    if (_realFragment == null) {
                        _realFragment = new ProductRealFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("content", content);
                        _realFragment.setArguments(bundle);

                        replaceFragment(_realFragment);
                    } else {
                        showFragment(_realFragment);
                    }
                    currentFragment = _realFragment;
                    resetTextColor();
                    _realText.setTextColor(getResources().getColor(R.color.red));
                    _realLine.setBackgroundResource(R.color.red);
                }
                break;


            default:
                break;
        }

    }

    /**
     * Posts the user id and the product's CYJ_Id, with the acccode query and the shared headers,
     * to add the product as a favourite.
     */
    public void addFavor() {
        OkHttpUtils.post()
                .url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", (UserUtil.getUserId(ProductDetailActivity.this)))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(ProductDetailActivity.this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // optString with a default means a missing code counts as failure and
                            // does not throw.
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {

                                _favorImage.setImageResource(R.drawable.collect_click);
                                content.setFavorite(true);
                            }
                            // The server's msg is shown on success and on failure alike; it is
                            // blank if the reply has no msg.
                            Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached only when the reply is not valid JSON; the icon and flag
                            // stay as they were.
                            Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Mirror of addFavor against the cancel endpoint; on code "0" it restores the plain icon and
     * clears the flag.
     */
    public void cancelFavor() {

        OkHttpUtils.post()
                .url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", (UserUtil.getUserId(ProductDetailActivity.this)))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(ProductDetailActivity.this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure is only logged: no toast, and the icon and flag keep
                        // their old values.
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {

                                _favorImage.setImageResource(R.drawable.collect);
                                content.setFavorite(false);
                            }
                            Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Runs once from onCreate. fglist is still empty, so the info tab is added with nothing to
     * hide, and currentFragment is set to it before the first tap.
     */
    private void setDefaultFragment() {
        _infoFragment = new ProductInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("content", content);
        _infoFragment.setArguments(bundle);

        currentFragment = _infoFragment;

        replaceFragment(_infoFragment);
    }

    /**
     * Adds the fragment and hides the others already in the container. fglist records every added
     * fragment so showFragment can hide them all.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        for (int i = 0; i < fglist.size(); i++) {
            transaction.hide(fglist.get(i));
        }
        transaction.add(R.id.fl_product_content, fragment);

        // The fragment is recorded only after the hide loop, so the transaction does not hide the
        // fragment it is adding.
        fglist.add(fragment);

        transaction.commit();
    }

    /**
     * The target must already have been added through replaceFragment. It is hidden along with the
     * others, and the show queued after the hides leaves it visible.
     */
    private void showFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fglist.size(); i++) {
            transaction.hide(fglist.get(i));
        }

        transaction.show(fragment);

        transaction.commit();
    }

    /**
     * Sets every label to the content colour and every underline to white; callers then redden the
     * chosen tab.
     */
    private void resetTextColor() {
        _infoText.setTextColor(getResources().getColor(R.color.content));
        _officialText.setTextColor(getResources().getColor(R.color.content));
        _realText.setTextColor(getResources().getColor(R.color.content));

        _infoLine.setBackgroundResource(R.color.white);
        _officialLine.setBackgroundResource(R.color.white);
        _realLine.setBackgroundResource(R.color.white);
    }

}

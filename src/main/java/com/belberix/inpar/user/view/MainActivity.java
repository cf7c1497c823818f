/*
 * Hosts the bottom-tab screen. On creation it binds the tab views, wires their click handlers and
 * adds the home fragment. On API 23 and up it asks for storage and phone-state permissions. It
 * clears the saved login when the installed version code differs from the stored one, then posts
 * an update check that may show a download dialog. Home, search and personal share one container:
 * each fragment is built on its first tap, added through replaceFragment and afterwards toggled
 * with showFragment, while currentFragment tracks which one is visible. Each onResume posts for
 * the message count and shows or hides a badge.
 */
package com.belberix.inpar.user.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.home.HomeFragment;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalFragment;
import com.belberix.inpar.user.view.search.SearchFragment;
import com.belberix.inpar.user.view.shop.ShopActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase {
    private HomeFragment _homeFragment;
    private SearchFragment _searchFragment;
    private ShopFragment _shopFragment;
    private PersonalFragment _personalFragment;
    /**
     * Badge view, made visible only when the count fetched in onResume is above zero.
     */
    private View _countView;

    private LinearLayout _homeLayout, _searchLayout, _shopLayout, _personalLayout;
    private ImageView _homeImage, _searchImage, _shopImage, _personalImage, _addImage;
    private TextView _homeText, _searchText, _shopText, _personalText;

    /**
     * Grows by one entry per fragment added and is never shrunk; each tab fragment is created
     * once, so each appears here at most once.
     */
    private List<Fragment> fglist = new ArrayList<Fragment>();
    /**
     * Compared by reference in the tab handlers, so a second tap on the visible tab refreshes it
     * (home, search) or does nothing (personal) instead of running a transaction.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragments are restored: setDefaultFragment adds the tabs afresh and fglist knows only
        // those.
        super.onCreate(null);
        // initView must run before setListener, which attaches listeners to the views it looks up.
        setContentView(R.layout.activity_main);
        initView();
        setListener();
        setDefaultFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // onRequestPermissionsResult matches the literal 123, so both places must change
            // together.
            int REQUEST_CODE_CONTACT = 123;
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            //验证是否许可权限
            for (String str : permissions) {
                // Each array holds a single permission, so each loop issues at most one request,
                // and the second request is made without waiting for the answer to the first.
                if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CONTACT);
                }
            }
            String[] permissions2 = {
                    Manifest.permission.READ_PHONE_STATE};
            //验证是否许可权限
            for (String str : permissions2) {
                if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    ActivityCompat.requestPermissions(this, permissions2, REQUEST_CODE_CONTACT);
                }
            }
        }

        //版本变化时清空登录信息,然后检查更新版本
        final int version = ActivityUtil.getAppVersion(this);
        // Example: stored 5 and installed 6 clears the login and stores 6, so the next launch with
        // the same build leaves the login alone.
        if (UserUtil.getVersion(this) != version) {
            //清空登录信息
            UserUtil.clearLoginInfo(this);
            UserUtil.saveVersion(this, version);
        }
        // Runs on every creation whether or not anyone is logged in; the empty onError means a
        // failed request shows nothing.
        OkHttpUtils.post()
                .url(FinalData.GETNEW)
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i("MainActivity", "onResponse: " + response);
                        try {
                            // A body that isn't a JSON object throws here and is only printed by
                            // the catch below, so no dialog appears.
                            JSONObject object = new JSONObject(response);
                            String newversion = object.optString("Version", "");
                            final String updateurl = object.optString("DownLoadUrl");
                            String updateinfo = object.optString("UpdateContent");
                            // This is plain string inequality with the installed version name, so
                            // any difference opens the dialog. A reply without "Version" or
                            // "DownLoadUrl" opens nothing.
                            if (!TextUtils.isEmpty(newversion) && !TextUtils.isEmpty(updateurl)
                                    && !newversion.equals(ActivityUtil.getAppVersionName(MainActivity.this))) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                builder.setTitle("发现新版本(" + newversion + ")");
                                builder.setMessage(updateinfo);
                                // The positive button opens the download link; the negative one
                                // only closes the dialog, so the check runs again on the next
                                // creation.
                                builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_VIEW with the browsable category hands the
                                        // download URL to whichever app handles that link rather
                                        // than downloading inside the app.
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        Uri content_url = Uri.parse(updateurl);
                                        intent.setData(content_url);
                                        MainActivity.this.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // acccode travels in the query string and userId as a form field; userId can be empty when
        // nobody is logged in, as the add button's check shows.
        OkHttpUtils.post().url(FinalData.GETMESSAGECOUNT + "?acccode=" + FinalData.Acccode)
                .addParams("userId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i("MainActivity", "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // optInt yields 0 when "data" is missing or not a number, which hides
                            // the badge: {"data":3} shows it, while {"data":0} or {} hides it.
                            int count = object.optInt("data");
                            if (count > 0) {
                                // Repeated on every resume, so the badge is refreshed after
                                // returning from any other screen.
                                _countView.setVisibility(View.VISIBLE);
                            } else {
                                _countView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void initView() {
        _homeLayout = (LinearLayout) findViewById(R.id.ly_home);
        _searchLayout = (LinearLayout) findViewById(R.id.ly_search);
        _shopLayout = (LinearLayout) findViewById(R.id.ly_shop);
        _personalLayout = (LinearLayout) findViewById(R.id.ly_personal);
        _homeImage = (ImageView) findViewById(R.id.iv_home);
        _searchImage = (ImageView) findViewById(R.id.iv_search);
        _shopImage = (ImageView) findViewById(R.id.iv_shop);
        _personalImage = (ImageView) findViewById(R.id.iv_personal);
        _addImage = (ImageView) findViewById(R.id.iv_add);
        _homeText = (TextView) findViewById(R.id.tv_home);
        _searchText = (TextView) findViewById(R.id.tv_search);
        _shopText = (TextView) findViewById(R.id.tv_shop);
        _personalText = (TextView) findViewById(R.id.tv_personal);
        _countView = findViewById(R.id.count);
    }

    private void setListener() {
        _homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Right after onCreate this is already true, because setDefaultFragment makes home
                // current.
                if (currentFragment == _homeFragment) {
                    _homeFragment.update();
                    return;
                }
                // The first visit creates and adds the fragment; later visits only unhide the same
                // instance, so its state survives tab switches.
                if (_homeFragment == null) {
                    _homeFragment = new HomeFragment();
                    replaceFragment(_homeFragment);
                } else {
                    showFragment(_homeFragment);
                }
                currentFragment = _homeFragment;
                //设置底部图标的切换
                _homeImage.setImageResource(R.drawable.home_click);
                _searchImage.setImageResource(R.drawable.search_normal);
                _shopImage.setImageResource(R.drawable.shop_normal);
                _personalImage.setImageResource(R.drawable.personal_normal);
                //设置底部文字颜色的切换
                _homeText.setTextColor(getResources().getColor(R.color.red));
                _searchText.setTextColor(getResources().getColor(R.color.lightcontent));
                _shopText.setTextColor(getResources().getColor(R.color.lightcontent));
                _personalText.setTextColor(getResources().getColor(R.color.lightcontent));
            }
        });

        _searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == _searchFragment) {
                    _searchFragment.update();
                    return;
                }
                if (_searchFragment == null) {
                    _searchFragment = new SearchFragment();
                    replaceFragment(_searchFragment);
                } else {
                    showFragment(_searchFragment);
                }
                currentFragment = _searchFragment;
                //设置底部图标的切换
                _homeImage.setImageResource(R.drawable.home_normal);
                _searchImage.setImageResource(R.drawable.search_click);
                _shopImage.setImageResource(R.drawable.shop_normal);
                _personalImage.setImageResource(R.drawable.personal_normal);
                //设置底部文字颜色的切换
                _homeText.setTextColor(getResources().getColor(R.color.lightcontent));
                _searchText.setTextColor(getResources().getColor(R.color.red));
                _shopText.setTextColor(getResources().getColor(R.color.lightcontent));
                _personalText.setTextColor(getResources().getColor(R.color.lightcontent));
            }
        });
        _shopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop tab opens a separate screen and leaves the current fragment and the tab
                // highlight unchanged.
                Intent intent = new Intent(MainActivity.this, ShopActivity.class);
                startActivity(intent);
            }
        });
        _personalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == _personalFragment) {
                    // Unlike home and search, a repeat tap here does nothing because no refresh is
                    // called.
                    return;
                }
                if (_personalFragment == null) {
                    _personalFragment = new PersonalFragment();
                    replaceFragment(_personalFragment);
                } else {
                    showFragment(_personalFragment);
                }
                currentFragment = _personalFragment;
                //设置底部图标的切换
                _homeImage.setImageResource(R.drawable.home_normal);
                _searchImage.setImageResource(R.drawable.search_normal);
                _shopImage.setImageResource(R.drawable.shop_normal);
                _personalImage.setImageResource(R.drawable.personal_click);
                //设置底部文字颜色的切换
                _homeText.setTextColor(getResources().getColor(R.color.lightcontent));
                _searchText.setTextColor(getResources().getColor(R.color.lightcontent));
                _shopText.setTextColor(getResources().getColor(R.color.lightcontent));
                _personalText.setTextColor(getResources().getColor(R.color.red));
            }
        });
        _addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty saved user id is treated as logged out and routed to the login screen;
                // any other value opens PublishPreActivity.
                if ("".equals(UserUtil.getUserId(MainActivity.this))) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, PublishPreActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Called once from onCreate. It changes no icons or colours, so the highlight shown until the
     * first tap is whatever the layout declares.
     */
    private void setDefaultFragment() {
        _homeFragment = new HomeFragment();
        replaceFragment(_homeFragment);
        currentFragment = _homeFragment;
    }

    /**
     * This adds rather than replaces, hiding the fragments already added. Recording the fragment
     * in fglist is what lets showFragment hide it later, so every added fragment must go through
     * here.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fglist.size(); i++) {
            // The fragment being added is not yet in fglist, so it isn't hidden; it is appended
            // only after this loop.
            fragmentTransaction.hide(fglist.get(i));
        }
        fragmentTransaction.add(R.id.fl_content, fragment);
        fglist.add(fragment);
        // commit is asynchronous and takes effect on a later pass of the main thread, not before
        // this method returns.
        fragmentTransaction.commit();
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This also hides the target, but the show queued after it in the same transaction wins.
        // With fglist [home, search], showing home hides both and then shows home, so home alone
        // is visible.
        for (int i = 0; i < fglist.size(); i++) {
            fragmentTransaction.hide(fglist.get(i));
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both requests in onCreate use 123, so this branch can receive either one, each carrying
        // a single result.
        if (requestCode == 123 && grantResults.length >= 1) {
            int result = grantResults[0];                    //获取第一个权限的结果, 如果有多个权限请使用循环
        }
    }
}

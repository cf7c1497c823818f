/*
 * Shows a two-tab home screen whose labels switch between a recommended list and a followed list,
 * each hosted as a fragment inside the fl_home_content container. Both child fragments are created
 * lazily and then kept: the first visit adds one with replaceFragment, and later visits show it
 * with showFragment and hide the other. currentFragment is the shared state that both paths read
 * to decide what to hide, and that update reads to choose which child to reload.
 */
package com.belberix.inpar.user.view.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.inpar.user.R;

public class HomeFragment extends Fragment {
    private View view;
    private TextView _recommendText;
    private TextView _favorText;
    private RecommendFragment _recommendFragment;
    private FollowFragment _followFragment;
    /**
     * Holds whichever child is visible; every transaction hides this one. Tab clicks reassign it
     * only after the transaction has been committed.
     */
    private Fragment currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.fragment_home,container,false);
        initView();
        setListener();
        setDefaultFragment();
        return view;
    }

    private void initView(){
        _recommendText =(TextView)view.findViewById(R.id.tv_recommend);
        _favorText =(TextView)view.findViewById(R.id.tv_favor);
    }

    private void setListener(){
        _recommendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already active does nothing, so no duplicate add or
                // redundant show/hide is committed.
                if(currentFragment!=_recommendFragment){
                    // On the first visit the fragment does not exist yet and must be added. On
                    // later visits it is already in the container and only needs showing.
                    if (_recommendFragment == null) {
                        _recommendFragment = new RecommendFragment();
                        replaceFragment(_recommendFragment);
                    }else
                        showFragment(_recommendFragment);

                    // This is set after replaceFragment/showFragment, because those methods read
                    // currentFragment to hide the tab being left.
                    currentFragment=_recommendFragment;
                    // The selected label gets the red background with white text and the other
                    // gets white with red, for example left_red/white on recommend and
                    // right_white/red on favor.
                    _recommendText.setBackgroundResource(R.drawable.left_red);
                    _recommendText.setTextColor(getResources().getColor(R.color.white));
                    _favorText.setBackgroundResource(R.drawable.right_white);
                    _favorText.setTextColor(getResources().getColor(R.color.red));
                }
            }
        });

        _favorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentFragment!=_followFragment){
                    if (_followFragment == null) {
                        _followFragment = new FollowFragment();
                        replaceFragment(_followFragment);
                    }else
                        showFragment(_followFragment);

                    currentFragment=_followFragment;
                    _recommendText.setBackgroundResource(R.drawable.left_white);
                    _recommendText.setTextColor(getResources().getColor(R.color.red));
                    _favorText.setBackgroundResource(R.drawable.right_red);
                    _favorText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * 默认选中
     */
    private void setDefaultFragment() {
        // currentFragment is set to the new fragment before replaceFragment runs, so the check in
        // replaceFragment sees them as equal and skips hide. On the first load there is nothing to
        // hide.
        _recommendFragment = new RecommendFragment();
        currentFragment = _recommendFragment;
        replaceFragment(_recommendFragment);
    }

    /**
     * 添加新fragment
     */
    private void replaceFragment(Fragment fragment) {
        // Despite the name, this adds the fragment next to any existing child rather than
        // replacing it, and hides the current one, as showFragment does.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fl_home_content, fragment);
        // The check is false only during setDefaultFragment, where the fragment being added is
        // already current.
        if (currentFragment != fragment) {
            fragmentTransaction.hide(currentFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * 显示fragment
     */
    private void showFragment(Fragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The current child is hidden in the same transaction, so both visibility changes apply
        // together when it is committed.
        fragmentTransaction.show(fragment);
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.commit();
    }
    /**
     * 更新数据
     */
    public void update(){
        // If the follow tab is not current, the recommend fragment is reloaded, since
        // setDefaultFragment always creates it.
        if(currentFragment==_followFragment){
            _followFragment.update();
        }else {
            _recommendFragment.update();
        }
    }
}

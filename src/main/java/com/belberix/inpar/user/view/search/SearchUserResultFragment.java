/*
 * Searches users by a text and shows them in a pull-to-refresh list that loads 10 more rows each
 * time the user scrolls to the end. The text comes from the "tag" argument or from update. page,
 * curState and _contentsData are shared by onRefresh, loadMore, update and the reply callback.
 * Each caller sets page and curState before getData, and the reply reads curState to decide
 * whether to replace the list or append to it. Tapping a row opens PersonalInfoActivity for that
 * user. addUserFollow and cancelUserFollow take a row position and flip that row's followed flag
 * once the server answers with code "0".
 */
package com.belberix.inpar.user.view.search;

import static android.content.ContentValues.TAG;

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
import android.widget.Toast;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.user.FansUser;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {

	View view;
	SwipeRefreshLayout _swipeRefresh; 		//刷新控件 
	PullUpLoadMoreListView _contentsListView; 	//列表 
	
	private UserSearchAdapter _contentsAdapter;
	private List<FansUser> _contentsData = new ArrayList<>();

	/**
	 * Read in onResponse: INIT and REFRESH make the reply replace the list, SCROLL makes it
	 * append. It starts at INIT for the first load from onCreateView.
	 */
	private int curState = FinalData.LISTVIEW_ACTION_INIT;
	/**
	 * page is 1-based: loadMore raises it, and onRefresh and update reset it to 1. pagesize is
	 * also the end test, since a reply shorter than it marks the list as over.
	 */
	private int page = 1, pagesize = 10;


	/**
	 * Sent as condition.Text. While it is empty, onCreateView starts no search.
	 */
	String tag = "";
	/**
	 * initView turns the spinner on, so with no tag it has to be turned off again here, or it
	 * would spin with no request running.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_homelist, container, false);
		if (getArguments() != null) {
			tag = getArguments().getString("tag", "");
		}
		initView();
		if (!TextUtils.isEmpty(tag)) {
			getData();
		}else{
			_swipeRefresh.setRefreshing(false); 
		}
		
		return view;
	}

	/**
	 * Must run before getData, because the reply callbacks use _swipeRefresh and
	 * _contentsListView.
	 */
	private void initView(){
		_swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh); 
		_contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
		_swipeRefresh.setOnRefreshListener(this); 
		_swipeRefresh.measure(0, 0);
		_swipeRefresh.setRefreshing(true);
		_contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		_contentsAdapter = new UserSearchAdapter(getActivity(), _contentsData,this);
		_contentsListView.setAdapter(_contentsAdapter);
		_contentsListView.setOnLoadMoreListener(this);
		_contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The adapter was built on _contentsData itself, so the clicked position indexes
				// the same list the row was drawn from.
				bundle.putString("userid", _contentsData.get(position).getId());
				Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
		
	}

	//获取接口数据
	private void getData() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("condition.UserId", UserUtil.getUserId(getActivity()));
		params.put("condition.Text", tag);

		// The user id and search text go in the form body; paging goes in the URL. On a network
		// error the list is kept, the spinner stops and a failed load-more gives its page back.
		OkHttpUtils.post().url(FinalData.SEARCHUSER+"?acccode="+FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
				.params(params).headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				_swipeRefresh.setRefreshing(false);
				// Undoes the increment from loadMore, so the next scroll asks for the same page
				// again.
				if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
					page--;
					_contentsListView.loadComplete();
				}
			}
			@Override
			public void onResponse(String response, int id) {

				Gson gson = new Gson();
				try {
					Log.i(TAG, "onResponse: "+response);
					// Only the "Rows" array is read. Gson parses each element again from its JSON
					// text into a FansUser. A missing Rows throws JSONException, which is handled
					// below.
					JSONObject jsonObject = new JSONObject(response);
					JSONArray array = jsonObject.getJSONArray("Rows");
					List<FansUser> list = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						list.add(gson.fromJson(array.getString(i), FansUser.class));
					}

					switch (curState) {
						case FinalData.LISTVIEW_ACTION_INIT:
						case FinalData.LISTVIEW_ACTION_REFRESH: // 刷新
							_contentsData.clear();
							_contentsData.addAll(list);
							_swipeRefresh.setRefreshing(false); 
							break;
						case FinalData.LISTVIEW_ACTION_SCROLL: // 加载更多
							if (list != null) {
								_contentsData.addAll(list);
							}
							_swipeRefresh.setRefreshing(false);
							_contentsListView.loadComplete();
							break;
						default:
							break;
					}

					_contentsAdapter.notifyDataSetChanged();

					// With pagesize 10, a reply of 7 rows sets over and stops further load-more. A
					// full reply of 10 leaves it open, and an empty next page (0 < 10) closes it
					// then.
					if (list==null||list.size()<pagesize) {
						_contentsListView.setOver(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply takes the network-error path with a null call. This stops
					// the spinner and, for a load-more, gives the page back.
					onError(null, e, id);
				}
			}
		});
		
	}
 
 

	/**
	 * Clearing over lets load-more work again after an earlier short page. REFRESH makes the reply
	 * replace the list rather than append.
	 */
	@Override
	public void onRefresh() {
		_swipeRefresh.setRefreshing(true);
		page=1;
		_contentsListView.setOver(false);
		curState = FinalData.LISTVIEW_ACTION_REFRESH;
		getData();
	}
 
	@Override
	public void loadMore() {
		// Declined while a refresh runs: setting SCROLL then would make the page-1 reply be
		// appended instead of replacing the list. The footer is reset so it does not stay in
		// loading.
		if (!_swipeRefresh.isRefreshing()) { 
			page++;
			curState = FinalData.LISTVIEW_ACTION_SCROLL;
			getData(); 
		} else {
			_contentsListView.loadComplete();
		}
	}

	/**
	 * Same steps as onRefresh but with a new search text, so the list is replaced by page 1 of the
	 * new search.
	 */
	public void update(String search){
		tag = search ;
		_swipeRefresh.setRefreshing(true);
		page=1;
		_contentsListView.setOver(false);
		curState = FinalData.LISTVIEW_ACTION_REFRESH;
		getData();
	}

	/**
	 * Posts the current user id and the row's user id. On code "0" the row is marked followed and
	 * redrawn. The server's msg is shown either way, and network errors are ignored.
	 */
	public void addUserFollow(final int position){
		OkHttpUtils.post().url(FinalData.ADDUSERFOLLOW+"?acccode="+ FinalData.Acccode)
				.addParams("item.UserId", UserUtil.getUserId(getActivity()))
				.addParams("item.FollowUserId", _contentsData.get(position).getId())
				.headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
			}
			@Override
			public void onResponse(String response, int id) {
				Log.i(TAG, "onResponse: "+response);
				if (getActivity() == null) return; // the screen was left before the reply
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.optString("code", "");
					if ("0".equals(code)) {
						_contentsData.get(position).setUserFollowed(true);
						_contentsAdapter.notifyDataSetChanged();
					}
					Toast.makeText(getActivity().getApplicationContext(),jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity().getApplicationContext(),"关注失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	/**
	 * Mirror of addUserFollow against the cancel endpoint. On code "0" it clears the followed
	 * flag, and network errors are only logged.
	 */
	public void cancelUserFollow(final int position){
		OkHttpUtils.post().url(FinalData.CANCELUSERFOLLOW+"?acccode="+ FinalData.Acccode)
				.addParams("item.UserId", UserUtil.getUserId(getActivity()))
				.addParams("item.FollowUserId", _contentsData.get(position).getId())
				.headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				Log.i(TAG, "Exception: "+e.getMessage());
			}
			@Override
			public void onResponse(String response, int id) {
				Log.i(TAG, "onResponse: "+response);
				if (getActivity() == null) return; // the screen was left before the reply
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.optString("code", "");
					if ("0".equals(code)) {
						_contentsData.get(position).setUserFollowed(false);
						_contentsAdapter.notifyDataSetChanged();
					}
					Toast.makeText(getActivity().getApplicationContext(),jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity().getApplicationContext(),"关注失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
}

/*
 * Lists the signed-in user's messages page by page with pull-down refresh and pull-up loading, and
 * reacts to a tap according to the message's type. getData drives paging through the page and
 * curState fields, and after each parsed page it posts the user id to the MARKALLMESSAGE endpoint
 * through markMessage. Tapping a type 1 or 2 message opens the sender's profile. A type 3 or 4
 * message calls showProgress while getContent fetches the referenced item, then opens
 * ProductDetailActivity for item type 5 or DetailActivity for any other type.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.user.MessageInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.search.ProductDetailActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener,
        PullUpLoadMoreListView.OnLoadMoreListener{
    public static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Messages shown, in server order. MessageAdapter was given this same list, so it is only
     * cleared, refilled or appended.
     */
    private List<MessageInfo> _userData=new ArrayList<>();
    PullUpLoadMoreListView _userListView;
    SwipeRefreshLayout _swipeRefresh;
    private MessageAdapter _userAdapter;
    private ImageView _backImage;

    private int curState=FinalData.LISTVIEW_ACTION_INIT; //1为初始，2为下拉，3为上拉
    private int page=1;
    private int pagesize=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
        getData();
    }

    private void initView(){
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        _userListView = (PullUpLoadMoreListView) findViewById(R.id.lv_user);

        //设置刷新
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // The spinner is on from the start, so loadMore refuses pull-ups until the first page
        // returns or fails.
        _swipeRefresh.setRefreshing(true);

        //设置Listview
        _userListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        _userAdapter = new MessageAdapter(this, _userData);

        _userListView.setAdapter(_userAdapter);
        _userListView.setOnLoadMoreListener(this);
        _userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A message whose type is outside 1 to 4 does nothing on tap.
                MessageInfo msg=_userData.get(position);
                // 类型1、2打开发送者主页，类型3、4打开相关内容
                if(msg.getTypeId()==1 || msg.getTypeId()==2){
                    Bundle bundle=new Bundle();
                    bundle.putString("userid",msg.getFromUserId());
                    bundle.putString("title","主页");
                    Intent intent=new Intent(MessageActivity.this,PersonalInfoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if(msg.getTypeId()==3 || msg.getTypeId()==4){
                    // showProgress comes before the request so getContent's callback can close it;
                    // both of its outcomes call closeProgress.
                    showProgress(MessageActivity.this,"加载中");
                    getContent(msg.getReferenceKey1());
                }
            }
        });

        //返回按钮
        _backImage = (ImageView) findViewById(R.id.iv_back);
        _backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sends the user id as condition.UserId, with page and pagesize in the query. onError stops
     * the spinner and, for a pull-up, moves page back so the same page is requested again.
     */
    private void getData(){
        OkHttpUtils
                .post()
                .url(FinalData.GETMESSAGE+"?acccode="+FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("condition.UserId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                            _userListView.loadComplete();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                        Gson gson = new Gson();
                        try {
                            JSONObject o = new JSONObject(response);

                            JSONArray array = o.getJSONArray("Rows");

                            List<MessageInfo> _userDataTemp = new ArrayList<MessageInfo>();

                            for (int i = 0; i < array.length(); i++) {
                                MessageInfo item = gson.fromJson(array.getString(i), MessageInfo.class);
                                _userDataTemp.add(item);
                            }

                            // INIT and REFRESH swap in the new page, while SCROLL appends it and
                            // ends the pull-up.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _userData.clear();
                                    _userData.addAll(_userDataTemp);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (_userDataTemp != null)
                                        _userData.addAll(_userDataTemp);

                                    _swipeRefresh.setRefreshing(false);
                                    _userListView.loadComplete();
                                    break;
                                default:
                                    break;
                            }
                            _userAdapter.notifyDataSetChanged();

                            // With pagesize 10, a page of 6 messages sets the over flag; onRefresh
                            // clears it.
                            if (_userDataTemp == null || _userDataTemp.size() < pagesize) {
                                _userListView.setOver(true);
                            }

                            // markMessage runs after each page that parses, including refreshes
                            // and pull-up pages. A JSONException thrown before this point skips
                            // it.
                            if(_userDataTemp!=null)
                                markMessage();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches the item with id CYJ_id for this user and opens a screen for the first row only. The
     * progress shown by the click handler is closed on error and after any response, parsed or
     * not, because closeProgress sits after the try/catch.
     */
    private void getContent(String CYJ_id) {
        Log.i(TAG, "getContent: CYJ_id"+CYJ_id);

        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS+"?acccode="+FinalData.Acccode)
                .addParams("CYJ_id", CYJ_id)
                .addParams("UserId",UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        closeProgress();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                        Gson gson = new Gson();
                        try {
                            JSONObject o = new JSONObject(response);

                            JSONArray array = o.getJSONArray("Rows");

                            List<Contents> _contentsListTemp = new ArrayList<Contents>();
                            for (int i = 0; i < array.length(); i++) {

                                Contents item = gson.fromJson(array.getString(i), Contents.class);
                                _contentsListTemp.add(item);
                            }

                            if (_contentsListTemp!=null && _contentsListTemp.size() > 0) {
                                Bundle bundle = new Bundle();

                                // itemType 5 goes to ProductDetailActivity and any other value to
                                // DetailActivity; both receive the row under the "content" key.
                                if(_contentsListTemp.get(0).getItemType()==5){
                                    bundle.putSerializable("content", _contentsListTemp.get(0));
                                    Intent intent = new Intent(MessageActivity.this, ProductDetailActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    bundle.putSerializable("content", _contentsListTemp.get(0));
                                    Intent intent = new Intent(MessageActivity.this, DetailActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        closeProgress();
                    }
                });
    }

    /**
     * Resets to page 1, clears the over flag and sets REFRESH so the reply replaces the list.
     * Showing the spinner also blocks pull-ups until the reply arrives.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        _userListView.setOver(false);
        page=1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * Advances page only when no refresh or first load is showing its spinner. Otherwise
     * loadComplete ends the pull-up without sending a request.
     */
    @Override
    public void loadMore() {
        if (!_swipeRefresh.isRefreshing()) {
            page++;

            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _userListView.loadComplete();
        }
    }


    /**
     * Posts only the user id to MARKALLMESSAGE. The reply is just logged and failures are ignored,
     * so the list never waits on or changes from this call.
     */
    private void markMessage(){
        OkHttpUtils
                .post()
                .url(FinalData.MARKALLMESSAGE+"?acccode="+FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                    }
                });
    }


}

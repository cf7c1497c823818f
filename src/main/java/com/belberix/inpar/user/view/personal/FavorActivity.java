/*
 * Shows the signed-in user's favorites as a paged list with pull-down refresh and pull-up loading,
 * and opens a detail screen when one is tapped. onCreate builds the views and sends the first page
 * request. onRefresh and loadMore set page and curState before calling getData, and its callback
 * reads curState to decide whether the parsed rows replace or extend _contentsData. That list is
 * the same object FavorAdapter was built with, so it is only changed in place and then followed by
 * notifyDataSetChanged. A tap sends a second request, to one endpoint for type-2 favorites and to
 * another for the rest, and starts the matching activity with the first returned row.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.home.FavorInfo;
import com.belberix.inpar.user.bean.tc.TCReplyInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.search.tc.TCReplyDetailActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener,
        PullUpLoadMoreListView.OnLoadMoreListener {


    /**
     * Used as the log tag for the response dumps and the toTC trace.
     */
    public static final String TAG = FavorActivity.class.getSimpleName();

    /**
     * Rows currently shown, in server order: page 1 first, then each loaded page appended.
     */
    private List<FavorInfo> _contentsData = new ArrayList<>();
    PullUpLoadMoreListView _contentsListView;
    SwipeRefreshLayout _swipeRefresh;
    private FavorAdapter _contentsAdapter;
    private ImageView _backImage;

    /**
     * 1为初始准备，2为下拉刷新，3为上拉加载
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;

    // 翻页参数
    private int page=1;
    /**
     * Rows asked for per page, and the threshold below which a reply marks the list as finished.
     */
    private int pagesize=10;

    /**
     * initView must run before getData, because the request callbacks use _swipeRefresh,
     * _contentsListView and _contentsAdapter, which initView assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like);
        initView();
        getData();
    }

    // init
    private void initView() {
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) findViewById(R.id.lv_contents);

        //设置刷新
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // The spinner stays on until the first request answers or fails, since curState 1 is a
        // case that turns it off.
        _swipeRefresh.setRefreshing(true);

        //设置Listview
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The adapter receives the _contentsData object itself, so getData updates it with clear
        // and addAll rather than assigning a new list.
        _contentsAdapter = new FavorAdapter(this, _contentsData);

        _contentsListView.setAdapter(_contentsAdapter);
        // Pull-up loading calls loadMore on this activity, and pull-down refresh calls onRefresh
        // through the listener set above.
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // favoriteType 2 goes through toTC to TCReplyDetailActivity, and every other value
                // takes toNormal to DetailActivity. position indexes _contentsData directly.
                if(_contentsData.get(position).getFavoriteType()==2){
                    toTC(_contentsData.get(position));
                } else {
                    toNormal(_contentsData.get(position));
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
     * Requests page `page` of size `pagesize`, with the account code and paging in the query
     * string and the user id in the form body. It changes neither page nor curState itself, so
     * callers set both first. The callback acts on curState as it stands when the reply arrives.
     */
    private void getData(){
          OkHttpUtils
                  .post()
                  .url(FinalData.GETFAVORS+"?acccode="+FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                  .addParams("userId", UserUtil.getUserId(this))
                  .headers(ActivityUtil.getHeaders(this))
                  .build()
                  .execute(new StringCallback() {

                      @Override
                      public void onError(Call call, Exception e, int id) {
                          // Any failure stops the spinner, whichever action started the request.
                          // The list contents are left unchanged.
                          _swipeRefresh.setRefreshing(false);
                          if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                              // Rolls back the page that loadMore advanced, so the next pull-up
                              // asks for the same page again. With page at 3, a failed load leaves
                              // it at 2 and the retry requests 3; without this step page 3 would
                              // be skipped.
                              page--;
                              _contentsListView.loadComplete();
                          }
                      }

                      @Override
                      public void onResponse(String response, int id) {
                          Log.i(TAG, "onResponse: "+response);
                          Gson gson = new Gson();
                          try {
                              JSONObject o = new JSONObject(response);

                              // Only the Rows array is read. A body without Rows raises
                              // JSONException, which the catch below only prints.
                              JSONArray array = o.getJSONArray("Rows");

                              List<FavorInfo> _contentsListTemp = new ArrayList<FavorInfo>();
                              for (int i = 0; i < array.length(); i++) {

                                  // Each element is turned back into a JSON string with getString
                                  // and parsed by Gson into a FavorInfo. The semicolon-joined
                                  // Images field is split into imgsList only when it is non-empty;
                                  // for example "a.jpg;b.jpg" gives [a.jpg, b.jpg], whose first
                                  // entry FavorAdapter shows.
                                  FavorInfo item = gson.fromJson(array.getString(i), FavorInfo.class);

                                  //图片加载
                                  if (!TextUtils.isEmpty(item.getImages()))
                                      item.setImgsList(Arrays.asList(item.getImages().split(";")));

                                  _contentsListTemp.add(item);
                              }

                              // INIT and REFRESH replace the whole list with the new page, while
                              // SCROLL appends it and ends the pull-up. Any other curState value
                              // changes nothing.
                              switch (curState) {
                                  case FinalData.LISTVIEW_ACTION_INIT:
                                  case FinalData.LISTVIEW_ACTION_REFRESH:
                                      _contentsData.clear();
                                      _contentsData.addAll(_contentsListTemp);
                                      _swipeRefresh.setRefreshing(false);
                                      break;
                                  case FinalData.LISTVIEW_ACTION_SCROLL:
                                      if (_contentsListTemp != null) {
                                          _contentsData.addAll(_contentsListTemp);
                                      }
                                      _swipeRefresh.setRefreshing(false);
                                      _contentsListView.loadComplete();
                                      break;
                                  default:
                                      break;
                              }
                              // Runs for every state, after the list has its final contents, so
                              // the rows are redrawn once.
                              _contentsAdapter.notifyDataSetChanged();

                              // A short page ends paging: with pagesize 10, a reply of 7 rows sets
                              // the over flag. A last page of exactly 10 rows leaves the flag
                              // unset, so one more pull-up fetches an empty page and sets it then.
                              if (_contentsListTemp == null || _contentsListTemp.size() < pagesize) {
                                  _contentsListView.setOver(true);
                              }
                          } catch (JSONException e) {
                              e.printStackTrace();
                          }
                      }
                  });


    }

    /**
     * Restarts from page 1 and clears the over flag so pull-up loading works again after the end
     * was reached. The reply then replaces the list through the REFRESH case.
     */
    @Override
    public void onRefresh() {
        // Turning the spinner on here also makes loadMore refuse pull-ups until this reply or its
        // error arrives.
        _swipeRefresh.setRefreshing(true);
        page=1;
        _contentsListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * A pull-up is refused while the spinner is showing, which covers the first load and any
     * pull-down refresh. This keeps a load-more request from changing page and curState while
     * another request is in flight.
     */
    @Override
    public void loadMore() {
        if (!_swipeRefresh.isRefreshing()) {
            // page is advanced before the request, and onError moves it back if the request fails.
            page++;

            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            // loadComplete is called on every load-more exit (refused, failed or answered), so the
            // list view is always told the pull-up has ended.
            _contentsListView.loadComplete();
        }
    }

    /**
     * Looks up the reply that a type-2 favorite points to, sending the favorite's id as
     * condition.SubTopicId, and opens TCReplyDetailActivity with the first row under the "reply"
     * key. Zero rows or a failed request open nothing and show nothing to the user.
     */
    private void toTC(FavorInfo info){
            Log.i(TAG, "toTC: "+info.getId()+"  "+UserUtil.getUserId(this));
            OkHttpUtils.post().url(FinalData.GETTCREPLY)
                    .addParams("acccode",FinalData.Acccode)
                    .addParams("condition.UserId",UserUtil.getUserId(this))
                    .addParams("condition.SubTopicId", info.getId())
                    .headers(ActivityUtil.getHeaders(this))
                    .build()
                    .execute(new StringCallback() {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: "+response);
                            Gson gson = new Gson();
                            try {
                                JSONObject o = new JSONObject(response);

                                JSONArray array = o.getJSONArray("Rows");

                                List<TCReplyInfo> _contentsListTemp = new ArrayList<TCReplyInfo>();

                                for (int i = 0; i < array.length(); i++) {
                                    TCReplyInfo item = gson.fromJson(array.getString(i), TCReplyInfo.class);
                                    // Imgs is split on semicolons the same way as Images in
                                    // getData before the object is passed on.
                                    if (!TextUtils.isEmpty(item.getImgs()))
                                        item.setImgsList(Arrays.asList(item.getImgs().split(";")));
                                    _contentsListTemp.add(item);
                                }

                                // Only the first row is used; any further rows are parsed but
                                // dropped.
                                if(_contentsListTemp.size()>0){
                                    Bundle bundle=new Bundle();
                                    bundle.putSerializable("reply",_contentsListTemp.get(0));
                                    Intent intent=new Intent(FavorActivity.this,TCReplyDetailActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
    }

    /**
     * Fetches the content item for a non-type-2 favorite by its id, sent as Cyj_Id, and opens
     * DetailActivity with the first row under the "content" key. No rows, a JSON error or a
     * request error leave the screen as it is.
     */
    private void toNormal(FavorInfo info){
                OkHttpUtils
                      .post()
                      .url(FinalData.GETCONTENTS+"?acccode="+FinalData.Acccode)
                      .addParams("UserId", UserUtil.getUserId(this))
                      .addParams("Cyj_Id", info.getId())
                      .headers(ActivityUtil.getHeaders(FavorActivity.this))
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
                                  JSONObject o = new JSONObject(response);

                                  JSONArray array = o.getJSONArray("Rows");

                                  List<Contents> _contentsListTemp = new ArrayList<Contents>();
                                  for (int i = 0; i < array.length(); i++) {

                                      Contents item = gson.fromJson(array.getString(i), Contents.class);
                                      _contentsListTemp.add(item);
                                  }

                                  if (_contentsListTemp.size() > 0) {
                                      Bundle bundle = new Bundle();
                                      bundle.putSerializable("content", _contentsListTemp.get(0));

                                      Intent intent = new Intent(FavorActivity.this, DetailActivity.class);
                                      intent.putExtras(bundle);

                                      startActivity(intent);
                                  }

                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }

                          }
                      });



    }


}

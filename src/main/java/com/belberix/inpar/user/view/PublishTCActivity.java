/*
 * Lets the user compose a post with a title, content, tags and up to 20 images, then uploads each
 * image and submits the post. Image paths fill the start of list, followed by an "add"
 * placeholder, and num counts the real images. On publish, files under 2 MB upload directly;
 * larger ones are downsampled on a worker thread and passed back through mHandler to upload. Each
 * successful upload stores its URL in urllist at its own position and bumps uploadnum, and when
 * uploadnum reaches num, publish() sends the form. Any failure closes the progress dialog and
 * resets uploadnum.
 */
package com.belberix.inpar.user.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.donkingliang.imageselector.utils.ImageSelectorUtils;
import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTCActivity extends ActivityBase implements View.OnClickListener{
	
	public static final String TAG = PublishTCActivity.class.getSimpleName();

	private MyGridView _imgGridView;
	
	private EditText _titleText;
	
	private EditText _contentText;

	private TextView _tagText;

	LinearLayout gv_tagLayout;

	/**
	 * Request codes that onActivityResult uses to tell image-picker results from tag-screen
	 * results.
	 */
	int REQUEST_CODE_IMG = 1;
	int REQUEST_CODE_TAG = 2;
	/**
	 * Selected image paths come first, then a trailing "add" placeholder while there are fewer
	 * than 20 entries, so indices 0 to num-1 are always real paths.
	 */
	List<String> list = new ArrayList<>();

	List<String> taglist = new ArrayList<>();

	ImgGVAdapter adPic;
	/**
	 * Number of real images in list; it also sizes urllist and is the count publish waits for.
	 */
	int num = 0;
	/**
	 * Successful uploads in the current publish attempt; every failure path sets it back to 0.
	 */
	int uploadnum = 0;
	
	/**
	 * Folder that holds the downsampled copies of large images.
	 */
	String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIPAI";
	
	/**
	 * Indexed by image position, so URLs keep selection order whichever upload finishes first.
	 */
	String[] urllist;
	
	int itemtype;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		itemtype = getIntent().getIntExtra("itemtype", 10);
		setContentView(R.layout.activity_publish);
		
		gv_tagLayout = (LinearLayout) findViewById(R.id.gv_tagLayout);
		HorizontalScrollView tagScroll = (HorizontalScrollView) findViewById(R.id.gv_tagScroll);
		tagScroll.setHorizontalScrollBarEnabled(false);
		
		initView();
		((View)findViewById(R.id.tv_recorder)).setVisibility(View.GONE);
		((View)findViewById(R.id.media_layout)).setVisibility(View.GONE);
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		_tagText = (TextView)findViewById(R.id.tv_tag);
		_titleText = (EditText)findViewById(R.id.title);
		_contentText = (EditText)findViewById(R.id.content);
		
		_tagText.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.publish).setOnClickListener(this);
		
		_imgGridView = (MyGridView) findViewById(R.id.gv_pic);

		int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		list.add("add");
		// Cell size is screen width minus two 12 dp gaps, split into three; e.g. if 12 dp is 36 px
		// on a 1080 px screen, each cell is (1080 - 72) / 3 = 336 px.
		adPic = new ImgGVAdapter(PublishTCActivity.this, list, (mScreenWidth - ActivityUtil.Dp2Px(PublishTCActivity.this, 12)*2)/3, PublishTCActivity.this);
        _imgGridView.setAdapter(adPic);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_tag:
			Intent intent = new Intent(PublishTCActivity.this,AddTagActivity.class);
			startActivityForResult(intent,REQUEST_CODE_TAG);
			break;
		case R.id.publish:
			// The dialog is closed only by an error or by the publish response.
			showProgress(PublishTCActivity.this, "发表中");
			// With no images the upload stage is skipped and the form is sent at once.
			if(num==0){
				publish();
			}else{
				// A fresh array for each attempt so no URLs remain from an earlier try.
				urllist = new String[num];
				uploadnum = 0;
				
				if(!new File(SDPath).exists())
					new File(SDPath).mkdirs();
				
				for(int i = 0 ;i<num;i++){
					final int finalI = i;
					final File file = new File(list.get(i));
					long fileSize = 0;
					try {
						fileSize = ActivityUtil.getFileSize(file);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("获取文件大小", "获取失败!");
					}
					// fileSize is in bytes. For example, 3,145,728 bytes is 3.0 MB, so that file
					// takes the downsampling path. If reading the size fails, fileSize stays 0
					// and the file uploads unchanged.
					if((double)fileSize/1024/1024<2){
						upload(list.get(i),i);
					}else{
						// Images of 2 MB or more are downsampled and re-saved before upload
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "onClick: "+file.getAbsolutePath());
								Log.i(TAG, "onClick: "+SDPath);
								 BitmapFactory.Options options = new BitmapFactory.Options();
								// Decodes at 1/8 width and 1/8 height, so a 4000x3000 photo
								// becomes 500x375.
								options.inSampleSize = 8;
								Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
								// The copy keeps the original file name; any earlier copy with
								// that name is deleted so it is replaced.
								File f = new File(SDPath,file.getName());
								String newPath = null;
								if(f.exists()){
									f.delete();
								}
								try {
									FileOutputStream out = new FileOutputStream(f);
									// A file that doesn't decode goes up as it is, as when the copy fails.
									if(bm == null){
										throw new IOException("not an image: " + file);
									}
									// PNG is lossless, so Android ignores the quality value of 90.
									bm.compress(Bitmap.CompressFormat.PNG, 90, out);
									out.flush();
									out.close();
									Log.i(TAG, "已经保存");
									newPath = f.getAbsolutePath();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									newPath = file.getAbsolutePath();
								} catch (IOException e) {
									e.printStackTrace();
									newPath = file.getAbsolutePath();
								}
								// The path and position go to mHandler so the upload starts from
								// the main thread and its URL lands in the right urllist slot.
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("path", newPath);
								b.putInt("position", finalI);
								msg.setData(b);
								mHandler.sendMessage(msg);
							}
						});
						thread.start();
						
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			upload(b.getString("path"),b.getInt("position"));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the picker returns data.
		if(requestCode == REQUEST_CODE_IMG && data != null){
			ArrayList<String> images = data.getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT);
			// The placeholder is dropped before appending and re-added below 20 entries; e.g. 3
			// images plus "add" is 4 entries, and picking 2 gives 5 images, num 5, then "add"
			// again for 6.
			list.remove((list.size()-1));
			list.addAll(images);
			num+=images.size();
			// At 20 images no placeholder is added, so the grid stops offering the add tile.
			if(list.size()<20)
				list.add("add");
			adPic.notifyDataSetChanged();
		}
		if(requestCode == REQUEST_CODE_TAG && data != null){
			String tag = data.getStringExtra("tag");
			// Duplicate tags are kept, and removing a tag removes the first equal entry from
			// taglist.
			taglist.add(tag);
			final View tagView = View.inflate(this,R.layout.view_tag_text,null);
			final TextView textView = (TextView)tagView.findViewById(R.id.content_tv);
			textView.setTag(tag);
			ImageView imageView  = (ImageView)tagView.findViewById(R.id.delete_img);
			textView.setText(tag);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gv_tagLayout.removeView(tagView);
					taglist.remove(textView.getTag());
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = 15;
			params.rightMargin = 15;
			// Index 0 puts the newest tag first in the row.
			gv_tagLayout.addView(tagView,0,params);
		}
	}

	public void add(){
		// The limit of 20 minus num keeps the total number of images at most 20.
		ImageSelectorUtils.openPhoto(PublishTCActivity.this, REQUEST_CODE_IMG, false, 20-num);
	}
	
	/**
	 * position is the grid index; if the list was full at 20, deleting one brings the placeholder
	 * back.
	 */
	public void delete(int position){
		list.remove(position);
		if(list.size()<20){
			if(!"add".equals(list.get(list.size()-1)))
				list.add("add");
		}
		adPic.notifyDataSetChanged();
		num--;
	}
	
	private void upload(String path,final int position){
			// Connect, read and write timeouts are each 30*60*1000 ms, which is 30 minutes.
			OkHttpUtils.post().url(FinalData.UPLOADIMG+"?method=qr.image.upload&acccode="+FinalData.Acccode)
			.addParams("UserId", UserUtil.getUserId(PublishTCActivity.this))
			.addFile("image",new File(path).getName(),new File(path))
			.headers(ActivityUtil.getHeaders(this))
			.build().connTimeOut(30*60*1000).readTimeOut(30*60*1000).writeTimeOut(30*60*1000)
			.execute(new StringCallback() {
				@Override
				public void onError(Call call, Exception e, int id) {
					Log.i(TAG, "Exception: "+e.getMessage());
					closeProgress();
					// Resetting lets a later publish tap count from zero.
					uploadnum = 0;
				}
				@Override
				public void onResponse(String response, int id) {
					Log.i(TAG, "onResponse: "+response);
					try {
						JSONObject object = new JSONObject(response);
						String code = object.optString("code", "");
						if("0".equals(code)){
							uploadnum++;
							urllist[position] = object.optString("msg","");
							// publish runs once the count equals num; with 3 images, the third
							// success triggers it, whatever the order.
							if(uploadnum==num){
								publish();
							}
						}else{
							closeProgress();
							uploadnum = 0;
							Toast.makeText(getApplicationContext(), object.optString("msg",""), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						closeProgress();
						uploadnum = 0;
						Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		
	}
	
	private void publish(){
		hintKeyBoard();
		// Tags are joined with "|"; ["a","b","c"] gives "a|b|c", and no tags gives an empty
		// string.
		String tags = "";
		if(taglist.size()>0){
			tags = taglist.get(0);
			for(int i=1;i<taglist.size();i++){
				tags +="|"+taglist.get(i);
			}
		}

		// An empty title is sent as a single space.
		if(TextUtils.isEmpty(_titleText.getText().toString())){
			_titleText.setText(" ");
		}

		Map<String, String> params = new HashMap<>();
		params.put("tc.UserId",  UserUtil.getUserId(PublishTCActivity.this));
		params.put("tc.Title",_titleText.getText().toString());
		params.put("tc.Content",_contentText.getText().toString());
		Log.i(TAG, "publish: "+new Gson().toJson(urllist));
		params.put("tc.Tags", tags);
		// Image URLs are joined with ";" in selection order; e.g. two images give "url0;url1".
		if(num!=0){
			String link = urllist[0];
			for (int i = 1;i<num;i++){
				link +=";"+urllist[i];
			}
			params.put("tc.Imgs", link);
		}
		PostFormBuilder builder =  OkHttpUtils.post().url(FinalData.PUBLISHTC+"?acccode="+FinalData.Acccode);
		builder.params(params)
				.headers(ActivityUtil.getHeaders(this))
				.build().execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						Log.i(TAG, "Exception: "+e.getMessage());
						closeProgress();
						uploadnum = 0;
					}
			@Override
			public void onResponse(String response, int id) {
				Log.i(TAG, "onResponse: "+response);
				try {
					JSONObject object = new JSONObject(response);
					String code = object.optString("code", "");
					// Code "0" means success: the caller gets RESULT_OK with this activity's own
					// intent, and the screen finishes.
					if("0".equals(code)){
						Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
						Intent intent = getIntent();
						setResult(RESULT_OK,intent);
						finish();
					}
					closeProgress();
					uploadnum = 0;
					Toast.makeText(getApplicationContext(), object.optString("msg",""), Toast.LENGTH_SHORT).show();

				} catch (JSONException e) {
					e.printStackTrace();
					closeProgress();
					uploadnum = 0;
					Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Hides the soft keyboard only when an input method is active and the focused view has a
	 * window token.
	 */
	public void hintKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
}

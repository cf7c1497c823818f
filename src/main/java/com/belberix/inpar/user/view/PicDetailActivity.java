/*
 * A full-screen pager over the image paths passed under "path", opening at the index under
 * "position". One SamplePicFragment per path is built up front and served by the inner
 * FragmentPagerAdapter. The adapter's setPrimaryItem keeps currentPosition and the "n/total" title
 * in step with the page on screen. Tapping save loads the current image through Glide as bytes,
 * writes it to a folder on external storage and asks the media scanner to index the file.
 */
package com.belberix.inpar.user.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belberix.inpar.user.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PicDetailActivity extends ActivityBase implements View.OnClickListener {

    private static final String TAG = PicDetailActivity.class.getSimpleName();

    ImageView iv_back;

    TextView tv_title, tv_save;

    ViewPager vp_pic;

    private int taskId = UUID.randomUUID().hashCode();

    /**
     * Replaced in onCreate by the list read from the launching intent.
     */
    protected List<String> pathlist = new ArrayList<String>();

    private ArrayList<SamplePicFragment> fragmentList = new ArrayList<SamplePicFragment>();

    /**
     * Zero-based index of the page on screen; seeded from the intent, then updated by
     * setPrimaryItem and read by the save handler.
     */
    int currentPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picdetail);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);

        vp_pic = (ViewPager) findViewById(R.id.vp_pic);
        // The intent's extras must carry a serialised ArrayList of strings under "path"; when
        // "position" is absent, getInt returns 0 and the first image opens.
        pathlist = (ArrayList<String>) getIntent().getExtras().getSerializable("path");
        currentPosition = getIntent().getExtras().getInt("position");
        // Titles count from one: position 2 of five paths shows "3/5".
        tv_title.setText((currentPosition + 1) + "/" + pathlist.size());
        // Every fragment is built before the adapter is set, each told its own index and path
        // through its arguments bundle.
        for (int i = 0; i < pathlist.size(); i++) {
            SamplePicFragment fragment = new SamplePicFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", i);
            bundle.putString("path", pathlist.get(i));
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
        }
        vp_pic.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // Set after the adapter so the starting index falls within the adapter's count.
        vp_pic.setCurrentItem(currentPosition);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                    showProgress(this,"保存中");
                    // The image is fetched as raw bytes so the file is written exactly as
                    // received. savaBitmap closes the progress dialog itself; the catch covers
                    // exceptions that escape it. The path is taken at the tap, so a swipe while
                    // loading doesn't rename the file.
                    final String path = pathlist.get(currentPosition);
                    // The target is anonymous and bound to this activity, so the callbacks below
                    // run on the main thread once Glide finishes.
                    Glide.with(this).load(path).asBitmap().toBytes().into(new SimpleTarget<byte[]>() {
                        @Override
                        public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                            try{
                                savaBitmap(getPicNameFromPath(path),resource);
                            }catch(Exception e){
                                e.printStackTrace();
                                closeProgress();
                                Toast.makeText(PicDetailActivity.this.getApplication(), "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            closeProgress();
                            Toast.makeText(PicDetailActivity.this.getApplication(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                break;
            default:
                break;
        }
    }

    private void change(int position) {
        // Shares its "n/total" format with the title set in onCreate.
        tv_title.setText((position + 1) + "/" + pathlist.size());
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the prebuilt instance; FragmentPagerAdapter calls this only when its manager
         * holds no fragment yet for that position.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this whenever the primary page is set, repeatedly and not only on a
            // page change, so the index and title keep following the page the user settles on.
            currentPosition = position;
            change(position);
            super.setPrimaryItem(container, position, object);
        }

    }

    public void savaBitmap(String imgName,byte[] bInput){
        // Writes only when external storage is mounted; otherwise the toast asks the user to check
        // the SD card and nothing is written.
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            FileOutputStream fos = null;
            try {
                String filePath = Environment
                        .getExternalStorageDirectory()
                        .getCanonicalPath()
                        + "/YIPAIPIC";
                File imgDir = new File(filePath);
                if (!imgDir.exists())
                    imgDir.mkdirs();
                // Example: imgName "p1.jpg" gives <storage root>/YIPAIPIC/p1.jpg; FileOutputStream
                // truncates, so an earlier file of that name is overwritten.
                filePath = filePath + "/" + imgName;
                fos = new FileOutputStream(filePath);
                fos.write(bInput);
                //通知媒体库扫描新保存的图片
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                Toast.makeText(PicDetailActivity.this.getApplication(), "图片已保存", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(PicDetailActivity.this.getApplication(), "保存失败", Toast.LENGTH_SHORT).show();
            }finally{
                try{
                    // The finally block closes the stream on both the success and the IOException
                    // paths.
                    if(fos != null)
                        fos.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        else{
            Toast.makeText(PicDetailActivity.this.getApplication(), "请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
        }
        // Reached on every path that doesn't throw, mounted or not, so the save handler's progress
        // dialog is closed here.
        closeProgress();
    }
    /**
     * Turns backslashes into slashes, then takes the last segment. "img/p1.jpg" gives "p1.jpg",
     * "a\\b.png" gives "b.png", and "p1.jpg" with no separator splits into one part and yields "".
     * Trailing empty parts are dropped by split, so "a/b/" gives "b".
     */
    public static String getPicNameFromPath(String picturePath) {
        String fileName = "";
        picturePath = picturePath.replaceAll("\\\\", "/");
        String[] temp = picturePath.split("/");
        if (temp.length > 1)
            fileName = temp[temp.length - 1];

        return fileName;
    }

}

package com.belberix.inpar.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.RecorderDialog;
import com.belberix.inpar.user.view.AddTagActivity;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PublishActivity;
import com.belberix.inpar.user.view.PublishPreActivity;
import com.belberix.inpar.user.view.PublishTCActivity;
import com.belberix.inpar.user.view.PublishVideoActivity;
import com.belberix.inpar.user.view.VideoActivity;
import com.belberix.inpar.user.view.search.HotNewActivity;
import com.donkingliang.imageselector.ImageSelectorActivity;
import com.vincent.filepicker.activity.AudioPickActivity;
import com.vincent.filepicker.filter.entity.AudioFile;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Publishing: the chooser, posts with photos, tags and audio, videos, topics, tags. */
public class PublishTest extends AppTest {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void device() {
        // the user has allowed the camera and the microphone; the device decodes any media
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void chooserOpensEachKindAndCancels() {
        PublishPreActivity pre = chooser(startLoggedIn());
        int[] options = {R.id.ll_cos, R.id.ll_pic, R.id.ll_second, R.id.ll_daily, R.id.ll_video, R.id.ll_tc};
        int[] types = {10, 6, 7, 6, -1, 1000};
        List<Class<? extends Activity>> screens = Arrays.asList(PublishActivity.class, PublishActivity.class,
                PublishActivity.class, PublishActivity.class, PublishVideoActivity.class, PublishTCActivity.class);
        for (int i = 0; i < options.length; i++) {
            click(pre, options[i]);
            Activity screen = next(pre, screens.get(i));
            show(screen);
            assertEquals(types[i], screen.getIntent().getIntExtra("itemtype", -1));
            click(screen, R.id.iv_back);
            back(pre, screen);
            assertFalse(pre.isFinishing());
        }
        click(pre, R.id.cancel);
        assertTrue(pre.isFinishing());
    }

    @Test
    public void postWithPhotosTagAndRecordedAudioShowsInFeedAndDetail() throws Exception {
        MainActivity main = startLoggedIn();
        PublishPreActivity pre = chooser(main);
        click(pre, R.id.ll_cos);
        PublishActivity post = next(pre, PublishActivity.class);
        type(post, R.id.title, "Lantern night");
        type(post, R.id.content, "Shot at the fair");
        addPhotoFromCamera(post);
        pickPhotos(post, photo("b.png"));
        click(post, R.id.tv_tag);
        AddTagActivity tag = next(post, AddTagActivity.class);
        ((ListView) tag.findViewById(R.id.lv_add_tag)).performItemClick(null, 1, 0);
        back(post, tag);
        byte[] voice = record(post);
        click(post, R.id.publish);
        waitFor(post::isFinishing, 15_000);
        back(pre, post);
        assertTrue(pre.isFinishing());

        DetailActivity detail = open(main, "Lantern night");
        show(detail);
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList("Shot at the fair", "cosplay")));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildCount());
        String link = content(detail).getAudioLink();
        MediaPlayer audio = players.get(players.size() - 1);
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(link), shadowOf(audio).getDataSource());
        assertArrayEquals(voice, fetch(link));
    }

    @Test
    public void postWithoutAudioSkipsTheAudioUpload() throws Exception {
        MainActivity main = startLoggedIn();
        PublishPreActivity pre = chooser(main);
        click(pre, R.id.ll_second);
        PublishActivity post = next(pre, PublishActivity.class);
        type(post, R.id.title, "Wig for sale");
        pickPhotos(post, photo("wig.png"));
        click(post, R.id.publish);
        waitFor(post::isFinishing, 15_000);
        DetailActivity detail = open(main, "Wig for sale");
        assertEquals(7, content(detail).getItemType());
        assertEquals("", content(detail).getAudioLink());
        assertTrue(players.isEmpty());
    }

    @Test
    public void photosStopAtTwentyAndTheAddTileReturnsOnDelete() throws Exception {
        PublishPreActivity pre = chooser(startLoggedIn());
        String[] twenty = new String[20];
        for (int i = 0; i < 20; i++) {
            twenty[i] = photo("p" + i + ".png");
        }
        for (Class<? extends Activity> type : Arrays.asList(PublishActivity.class, PublishTCActivity.class)) {
            click(pre, type == PublishActivity.class ? R.id.ll_pic : R.id.ll_tc);
            Activity screen = next(pre, type);
            assertEquals(20, openPicker(screen).getIntExtra(ImageSelectorActivity.KEY_MAX_SELECT_COUNT, 0));
            pickPhotos(screen, Arrays.copyOf(twenty, 19));
            assertEquals(1, openPicker(screen).getIntExtra(ImageSelectorActivity.KEY_MAX_SELECT_COUNT, 0));
            pickPhotos(screen, twenty[19]);
            ViewGroup grid = layOut(screen);
            assertEquals(20, grid.getChildCount());
            assertFalse(tiles(grid).contains(R.id.iv_add));
            assertTrue(grid.getChildAt(0).findViewById(R.id.iv_delete).performClick());
            grid = layOut(screen);
            assertEquals(20, grid.getChildCount());
            assertEquals(R.id.iv_add, (int) tiles(grid).get(19));
            assertEquals(1, openPicker(screen).getIntExtra(ImageSelectorActivity.KEY_MAX_SELECT_COUNT, 0));
        }
    }

    @Test
    public void videoWithCoverShowsInFeedAndPlaysInDetail() throws Exception {
        MainActivity main = startLoggedIn();
        PublishPreActivity pre = chooser(main);
        click(pre, R.id.ll_video);
        PublishVideoActivity video = next(pre, PublishVideoActivity.class);
        byte[] clip = recordVideo(video);
        byte[] cover = pickCover(video);
        type(video, R.id.title, "Stage walk");
        click(video, R.id.publish);
        waitFor(video::isFinishing, 15_000);
        back(pre, video);
        assertTrue(pre.isFinishing());

        DetailActivity detail = open(main, "Stage walk");
        assertEquals(8, content(detail).getItemType());
        assertArrayEquals(cover, fetch(content(detail).getImageLinks().get(0)));
        JCVideoPlayerStandard player = detail.findViewById(R.id.player_list_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertArrayEquals(clip, fetch(player.url));
        player.startButton.performClick();
        idle();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) { // not on Wi-Fi: the player asks first
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> player.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING, 10_000);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PLAYING, player.currentState);
    }

    @Test
    public void videoRetryAfterAFailedUploadSendsFreshLinks() throws Exception {
        MainActivity main = startLoggedIn();
        PublishPreActivity pre = chooser(main);
        click(pre, R.id.ll_video);
        PublishVideoActivity video = next(pre, PublishVideoActivity.class);
        byte[] clip = recordVideo(video);
        byte[] cover = pickCover(video);
        type(video, R.id.title, "Second try");
        server.failUploads(1);
        click(video, R.id.publish);
        waitFor(() -> "上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        idle();
        assertFalse(video.isFinishing());
        click(video, R.id.publish);
        waitFor(video::isFinishing, 15_000);
        waitFor(() -> false, 2_000);

        List<Contents> posts = posts(main, "Second try");
        assertEquals(1, posts.size());
        assertArrayEquals(clip, fetch(posts.get(0).getVideoLink()));
        assertArrayEquals(cover, fetch(posts.get(0).getImageLinks().get(0)));
    }

    @Test
    public void topicWithImageAndTagShowsInNewTopics() throws Exception {
        MainActivity main = startLoggedIn();
        PublishPreActivity pre = chooser(main);
        click(pre, R.id.ll_tc);
        PublishTCActivity tc = next(pre, PublishTCActivity.class);
        type(tc, R.id.title, "Best wig glue?");
        type(tc, R.id.content, "Mine peels off");
        pickPhotos(tc, photo("glue.png"));
        click(tc, R.id.tv_tag);
        AddTagActivity tag = next(tc, AddTagActivity.class);
        ((ListView) tag.findViewById(R.id.lv_add_tag)).performItemClick(null, 0, 0);
        back(tc, tag);
        click(tc, R.id.publish);
        waitFor(tc::isFinishing, 15_000);
        back(pre, tc);
        assertTrue(pre.isFinishing());

        click(main, R.id.ly_search);
        click(main, R.id.ll_tc);
        HotNewActivity topics = next(main, HotNewActivity.class);
        click(topics, R.id.newest);
        waitFor(() -> visibleTexts(topics).contains("Best wig glue?"), 10_000);
        show(topics);
        assertTrue(visibleTexts(topics).containsAll(Arrays.asList("Best wig glue?", "Mine peels off", "COS")));
    }

    @Test
    public void typedTagComesBackAndEmptyIsRefused() {
        PublishPreActivity pre = chooser(startLoggedIn());
        click(pre, R.id.ll_pic);
        PublishActivity post = next(pre, PublishActivity.class);
        click(post, R.id.tv_tag);
        AddTagActivity tag = next(post, AddTagActivity.class);
        click(tag, R.id.tv_confirm);
        assertEquals("未输入任何标签", ShadowToast.getTextOfLatestToast());
        assertFalse(tag.isFinishing());
        type(tag, R.id.et_name, "Hanfu");
        click(tag, R.id.tv_confirm);
        assertTrue(tag.isFinishing());
        back(post, tag);
        assertTrue(visibleTexts(post).contains("Hanfu"));
    }

    // ---- helpers: the user's moves and the devices' parts

    private PublishPreActivity chooser(MainActivity main) {
        click(main, R.id.iv_add);
        return next(main, PublishPreActivity.class);
    }

    /** Delivers the result of {@code to}, which {@code from} started for a result. */
    private static void back(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    private void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Opens the post the feed shows with this subject (tapping the shown home tab reloads it). */
    private DetailActivity open(MainActivity main, String subject) {
        posts(main, subject);
        ListView feed = main.findViewById(R.id.lv_contents);
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object row = feed.getAdapter().getItem(i);
            if (row instanceof Contents && subject.equals(((Contents) row).getSubject())) {
                feed.performItemClick(null, i, 0);
                return next(main, DetailActivity.class);
            }
        }
        throw new AssertionError("not in the feed: " + subject);
    }

    /** The feed's rows with this subject, after reloading it. */
    private List<Contents> posts(MainActivity main, String subject) {
        click(main, R.id.ly_home);
        ListView feed = main.findViewById(R.id.lv_contents);
        List<Contents> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            for (int i = 0; i < feed.getAdapter().getCount(); i++) {
                Object row = feed.getAdapter().getItem(i);
                if (row instanceof Contents && subject.equals(((Contents) row).getSubject())) {
                    rows.add((Contents) row);
                }
            }
            return !rows.isEmpty();
        }, 10_000);
        return rows;
    }

    private static Contents content(DetailActivity detail) {
        return (Contents) detail.getIntent().getSerializableExtra("content");
    }

    /** Lays the photo grid out as the screen shows it. */
    private static ViewGroup layOut(Activity activity) {
        ViewGroup grid = activity.findViewById(R.id.gv_pic);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    /** Per grid cell: R.id.iv_add for the add tile, R.id.iv_pic for a photo. */
    private static List<Integer> tiles(ViewGroup grid) {
        List<Integer> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.add(grid.getChildAt(i).findViewById(R.id.iv_add).getVisibility() == View.VISIBLE ? R.id.iv_add : R.id.iv_pic);
        }
        return tiles;
    }

    /** Taps the add tile of the photo grid. */
    private void addTile(Activity activity) {
        ViewGroup grid = layOut(activity);
        int i = tiles(grid).indexOf(R.id.iv_add);
        assertTrue("no add tile", i >= 0);
        assertTrue(grid.getChildAt(i).findViewById(R.id.iv_add).performClick());
        idle();
    }

    /** Taps the add tile and, where asked, chooses the gallery: answers the picker's intent. */
    private Intent openPicker(Activity activity) {
        addTile(activity);
        if (activity instanceof PublishActivity) {
            choose(1);
        }
        Intent picker = nextIntent(activity);
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    /** The image picker returns these photos. */
    private void pickPhotos(Activity activity, String... paths) {
        shadowOf(activity).receiveResult(openPicker(activity), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
        idle();
    }

    /** Records with VideoActivity: the camcorder fills the file the app asked for; the device knows its size. */
    private byte[] recordVideo(PublishVideoActivity video) throws IOException {
        install(MediaStore.ACTION_VIDEO_CAPTURE);
        click(video, R.id.addvideo);
        choose(0);
        VideoActivity recorder = next(video, VideoActivity.class);
        Intent capture = nextIntent(recorder);
        byte[] clip = "moving pictures".getBytes();
        write(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), clip);
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(recorder.isFinishing());
        String path = shadowOf(recorder).getResultIntent().getStringExtra("path");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        back(video, recorder);
        return clip;
    }

    /** Chooses the cover in the gallery, which answers with the picture's file. */
    private byte[] pickCover(PublishVideoActivity video) throws IOException {
        click(video, R.id.addpic);
        choose(1);
        Intent gallery = nextIntent(video);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals("image/*", gallery.getType());
        String cover = photo("cover.png");
        shadowOf(video).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(cover))));
        return Files.readAllBytes(new File(cover).toPath());
    }

    /** The camera app: shoots into the file the app asked for. */
    private void addPhotoFromCamera(Activity activity) throws IOException {
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        addTile(activity);
        choose(0);
        Intent shot = nextIntent(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        write(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png());
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** Records in RecorderDialog: the microphone fills the recorder's file while the button is held. */
    private byte[] record(PublishActivity post) throws IOException {
        click(post, R.id.tv_recorder);
        choose(0);
        RecorderDialog dialog = (RecorderDialog) ShadowDialog.getLatestDialog();
        View hold = dialog.findViewById(R.id.line_progress);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(dialog.getRecorderUtils(), "mediaRecorder");
        byte[] voice = "voice of the fair".getBytes();
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), voice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        dialog.findViewById(R.id.okImg).performClick();
        idle();
        assertEquals(View.VISIBLE, post.findViewById(R.id.media_layout).getVisibility());
        return voice;
    }

    /** Makes an app able to handle the action (a camera, a camcorder). */
    private static void install(String action) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("com.android.camera", "com.android.camera.Camera");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture in the device's storage, as the gallery holds it. */
    private static String photo(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), png());
        return file.getPath();
    }

    /** Writes through the content URI, as another app does (its descriptor is left to the GC: closing it needs java.io opened). */
    private static void write(Uri uri, byte[] bytes) throws IOException {
        ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "w");
        try (OutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(bytes);
        }
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

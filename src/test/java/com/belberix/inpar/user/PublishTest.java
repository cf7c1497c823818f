/*
 * Robolectric tests walk through publishing, from the main screen's add button through the chooser
 * to the post, video and topic screens. They check each result in the feed, the detail screen or
 * the newest topics list, and they fetch the uploaded bytes back from the server. main and pre are
 * created by the first start call in a test and reused, and publish hands each screen's result to
 * pre. The setup grants the camera and microphone, gives every media file a duration of 3000 ms,
 * records each MediaPlayer created and registers a camera for capture intents. Helpers play the
 * outside world: the picker's results, camera output written through the content URI, the
 * recorder's file and the clip's metadata.
 */
package com.belberix.inpar.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.tc.TCInfo;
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
import com.vincent.filepicker.filter.entity.AudioFile;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Publishing: the chooser, posts with photos, tags and audio, videos, topics, tags. */
public class PublishTest extends AppTest {
    /**
     * Holds every MediaPlayer in creation order. The last one is taken as the player the detail
     * screen just started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * main and pre stay null until start first runs.
     */
    private MainActivity main;
    private PublishPreActivity pre;

    @Before
    public void device() {
        // the user allowed camera and microphone; the device plays any media
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // MediaInfo(3000, 0) gives every data source a duration of 3000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a camera activity and gives it image and video capture filters with the
        // default category, so capture intents resolve to it.
        ComponentName camera = pm.addActivityIfNotPresent(new ComponentName("com.android.camera", "Camera")).getComponentName();
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(camera, filter);
        }
        // FileProvider keeps its roots across tests, though each test has its own storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Each chooser option must open its screen with its itemtype extra: 10, 6, 7 and 6 for the
     * post kinds and 1000 for topics, while the video screen gets none and so reads the default
     * -1. Going back must keep the chooser open, and cancel must close it.
     */
    @Test
    public void chooserOpensEachKindAndCancels() {
        int[] options = {R.id.ll_cos, R.id.ll_pic, R.id.ll_second, R.id.ll_daily, R.id.ll_video, R.id.ll_tc};
        int[] types = {10, 6, 7, 6, -1, 1000};
        Class<?>[] screens = {PublishActivity.class, PublishActivity.class, PublishActivity.class,
                PublishActivity.class, PublishVideoActivity.class, PublishTCActivity.class};
        for (int i = 0; i < options.length; i++) {
            Activity screen = start(options[i], screens[i].asSubclass(Activity.class));
            assertEquals(types[i], screen.getIntent().getIntExtra("itemtype", -1));
            click(screen, R.id.iv_back);
            // Hands the screen's result back. Leaving through iv_back must not finish the chooser.
            back(pre, screen);
            assertFalse(pre.isFinishing());
        }
        click(pre, R.id.cancel);
        assertTrue(pre.isFinishing());
    }

    /**
     * Publishes a cos post with a camera shot, a gallery photo, the second preset tag and a
     * recorded voice note. The detail screen must show the text, the tag and both images, and it
     * must play exactly the recorded audio.
     */
    @Test
    public void postWithPhotosTagAndRecordedAudioShowsInFeedAndDetail() throws Exception {
        PublishActivity post = start(R.id.ll_cos, PublishActivity.class);
        type(post, R.id.title, "Lantern night");
        type(post, R.id.content, "Shot at the fair");
        addTile(post);
        // Item 0 of the add-tile dialog is the camera. Its capture intent carries the EXTRA_OUTPUT
        // URI that write fills with PNG bytes before RESULT_OK is delivered.
        choose(0);
        Intent shot = nextIntent(post);
        write(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png());
        shadowOf(post).receiveResult(shot, Activity.RESULT_OK, null);
        pickPhotos(post, photo("b.png"));
        presetTag(post, 1);
        byte[] voice = record(post);
        publish(post);

        DetailActivity detail = open("Lantern night");
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList("Shot at the fair", "cosplay")));
        // Two images: the camera shot and b.png.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildCount());
        String link = content(detail).getAudioLink();
        MediaPlayer audio = players.get(players.size() - 1);
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(link), shadowOf(audio).getDataSource());
        // The server must serve back the very bytes written to the recorder's file.
        assertArrayEquals(voice, fetch(link));
    }

    @Test
    public void postWithoutAudioSkipsTheAudioUpload() throws Exception {
        // Second-hand posts carry item type 7. Without a voice note the audio link is empty and no
        // MediaPlayer is ever created.
        PublishActivity post = start(R.id.ll_second, PublishActivity.class);
        type(post, R.id.title, "Wig for sale");
        pickPhotos(post, photo("wig.png"));
        publish(post);
        DetailActivity detail = open("Wig for sale");
        assertEquals(7, content(detail).getItemType());
        assertEquals("", content(detail).getAudioLink());
        assertTrue(players.isEmpty());
    }

    @Test
    public void removedVoiceNoteIsNotPublished() throws Exception {
        PublishActivity post = start(R.id.ll_cos, PublishActivity.class);
        type(post, R.id.title, "Quiet stage");
        pickPhotos(post, photo("stage.png"));
        record(post);
        // media_deleted must hide the voice note's layout and drop the voice note from the upload.
        click(post, R.id.media_deleted);
        assertEquals(View.GONE, post.findViewById(R.id.media_layout).getVisibility());
        publish(post);
        assertEquals("", content(open("Quiet stage")).getAudioLink());
    }

    /**
     * With RECORD_AUDIO denied, the record option does nothing and the post still publishes.
     * Picking a song through the file picker (item 1) must publish that file's bytes.
     */
    @Test
    public void refusedMicrophonePublishesPhotosAndAPickedSong() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PublishActivity post = start(R.id.ll_pic, PublishActivity.class);
        type(post, R.id.title, "No voice");
        pickPhotos(post, photo("quiet.png"));
        click(post, R.id.tv_recorder);
        choose(0); // nothing to record with
        publish(post);
        assertEquals("", content(open("No voice")).getAudioLink());

        PublishActivity song = start(R.id.ll_pic, PublishActivity.class);
        type(song, R.id.title, "Picked song");
        pickPhotos(song, photo("song.png"));
        click(song, R.id.tv_recorder);
        choose(1);
        File file = new File(Environment.getExternalStorageDirectory(), "song.m4a");
        Files.write(file.toPath(), "a song".getBytes());
        AudioFile audio = new AudioFile();
        audio.setPath(file.getPath());
        // The picker answers under ResultPickAudio with a list holding one AudioFile that points
        // at song.m4a.
        shadowOf(song).receiveResult(nextIntent(song), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("ResultPickAudio", new ArrayList<>(Arrays.asList(audio))));
        publish(song);
        assertArrayEquals("a song".getBytes(), fetch(content(open("Picked song")).getAudioLink()));
    }

    @Test
    public void voiceNoteThatFailsToUploadPublishesNothing() throws Exception {
        PublishActivity post = start(R.id.ll_cos, PublishActivity.class);
        type(post, R.id.title, "Lost voice");
        pickPhotos(post, photo("lost.png"));
        record(post);
        // the server refuses the voice note, then the network drops before it
        for (Runnable failure : new Runnable[] {() -> server.failUploads(1), server::stop}) {
            // Clearing toasts first keeps an earlier 发表失败 from satisfying the wait.
            ShadowToast.reset();
            post.findViewById(R.id.publish).performClick();
            Thread.sleep(2_000); // the photo is up; its answer waits for the main thread
            failure.run();
            waitFor(() -> "发表失败".equals(ShadowToast.getTextOfLatestToast()), 10_000);
            assertEquals("发表失败", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(post.isFinishing());
        }
    }

    @Test
    public void retryAfterAFailedPhotoUploadSendsEveryPhotoEvenOneThatDoesNotDecode() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the device decodes real pictures only
        // 2 << 20 is 2,097,152 bytes, all set to 7, so the data is no valid image.
        byte[] scan = new byte[2 << 20]; // 2 MB, so the screen decodes it before the upload
        Arrays.fill(scan, (byte) 7);
        File big = new File(Environment.getExternalStorageDirectory(), "scan.png");
        Files.write(big.toPath(), scan);
        for (Class<?> type : new Class<?>[] {PublishActivity.class, PublishTCActivity.class}) {
            Activity screen = start(type == PublishActivity.class ? R.id.ll_pic : R.id.ll_tc, type.asSubclass(Activity.class));
            type(screen, R.id.title, "Retry " + type.getSimpleName());
            pickPhotos(screen, photo("small.png"), big.getPath());
            server.failUploads(1);
            ShadowToast.reset();
            click(screen, R.id.publish);
            waitFor(() -> "上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10_000);
            waitFor(() -> false, 1_000); // the other photo's upload ends
            publish(screen);
            List<String> links = type == PublishActivity.class
                    ? content(open("Retry PublishActivity")).getImageLinks() : newestTopic().getImgsList();
            assertEquals(2, links.size());
            // Links follow the picked order: small.png first, then the scan.
            assertArrayEquals(png(), fetch(links.get(0)));
            assertArrayEquals(scan, fetch(links.get(1)));
        }
    }

    @Test
    public void photosStopAtTwentyAndTheAddTileReturnsOnDelete() throws Exception {
        String[] twenty = new String[20];
        for (int i = 0; i < 20; i++) {
            twenty[i] = photo("p" + i + ".png");
        }
        for (Class<?> type : new Class<?>[] {PublishActivity.class, PublishTCActivity.class}) {
            Activity screen = start(type == PublishActivity.class ? R.id.ll_pic : R.id.ll_tc, type.asSubclass(Activity.class));
            assertEquals(20, room(screen));
            pickPhotos(screen, Arrays.copyOf(twenty, 19));
            assertEquals(1, room(screen));
            pickPhotos(screen, twenty[19]);
            assertEquals(20, tiles(screen).size());
            assertFalse(tiles(screen).contains(R.id.iv_add));
            // performClick returns true only when a click listener is set, so this also checks the
            // delete button is wired.
            assertTrue(grid(screen).getChildAt(0).findViewById(R.id.iv_delete).performClick());
            assertEquals(19, tiles(screen).indexOf(R.id.iv_add));
            assertEquals(1, room(screen));
        }
    }

    /**
     * Records a clip, picks a cover and publishes a video post of item type 8. The first image
     * link must serve the cover, and the player's URL must serve the clip, which must reach the
     * playing state.
     */
    @Test
    public void videoWithCoverShowsInFeedAndPlaysInDetail() throws Exception {
        PublishVideoActivity video = start(R.id.ll_video, PublishVideoActivity.class);
        byte[] clip = recordVideo(video);
        byte[] cover = pickCover(video);
        type(video, R.id.title, "Stage walk");
        publish(video);

        DetailActivity detail = open("Stage walk");
        assertEquals(8, content(detail).getItemType());
        assertArrayEquals(cover, fetch(content(detail).getImageLinks().get(0)));
        JCVideoPlayerStandard player = detail.findViewById(R.id.player_list_video);
        assertArrayEquals(clip, fetch(player.url));
        // If pressing start shows a new dialog, it is the player's warning that the device is not
        // on Wi-Fi, and its positive button is accepted.
        Object shown = ShadowDialog.getLatestDialog();
        player.startButton.performClick();
        idle();
        if (ShadowDialog.getLatestDialog() != shown) { // not on Wi-Fi: the player asks first
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // the screen hands the player its surface
        JCMediaManager.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        waitFor(() -> player.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING, 10_000);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PLAYING, player.currentState);
    }

    /**
     * After one failed upload, a second publish must create exactly one post. Its video and cover
     * links must serve the clip and the cover.
     */
    @Test
    public void videoRetryAfterAFailedUploadSendsFreshLinks() throws Exception {
        PublishVideoActivity video = start(R.id.ll_video, PublishVideoActivity.class);
        byte[] clip = recordVideo(video);
        byte[] cover = pickCover(video);
        type(video, R.id.title, "Second try");
        server.failUploads(1);
        click(video, R.id.publish);
        waitFor(() -> "上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        idle();
        assertFalse(video.isFinishing());
        publish(video);
        // Waits 2 s so that a duplicate publish would have arrived before the feed is searched.
        waitFor(() -> false, 2_000); // a second publish would land by now

        List<Integer> found = find("Second try");
        assertEquals(1, found.size());
        Contents post = (Contents) feed().getItem(found.get(0));
        assertArrayEquals(clip, fetch(post.getVideoLink()));
        assertArrayEquals(cover, fetch(post.getImageLinks().get(0)));
    }

    @Test
    public void videoThatTellsNoSizeOrRotationStillPublishes() throws Exception {
        PublishVideoActivity video = start(R.id.ll_video, PublishVideoActivity.class);
        byte[] clip = recordVideo(video);
        ShadowMediaMetadataRetriever.reset(); // the file carries no such metadata
        pickCover(video);
        type(video, R.id.title, "Bare clip");
        publish(video);
        assertArrayEquals(clip, fetch(content(open("Bare clip")).getVideoLink()));
    }

    @Test
    public void topicWithImageAndTagShowsInNewTopics() throws Exception {
        PublishTCActivity tc = start(R.id.ll_tc, PublishTCActivity.class);
        type(tc, R.id.title, "Best wig glue?");
        pickPhotos(tc, photo("glue.png"));
        presetTag(tc, 0);
        publish(tc);

        TCInfo top = newestTopic();
        assertEquals("Best wig glue?", top.getTitle());
        assertEquals(Arrays.asList("COS"), top.getTagsList());
        assertArrayEquals(png(), fetch(top.getImgsList().get(0)));
    }

    @Test
    public void typedTagComesBackAndEmptyIsRefused() {
        PublishActivity post = start(R.id.ll_pic, PublishActivity.class);
        click(post, R.id.tv_tag);
        AddTagActivity tag = next(post, AddTagActivity.class);
        click(tag, R.id.tv_confirm);
        assertEquals("未输入任何标签", ShadowToast.getTextOfLatestToast());
        assertFalse(tag.isFinishing());
        type(tag, R.id.et_name, "Hanfu");
        click(tag, R.id.tv_confirm);
        back(post, tag);
        assertTrue(visibleTexts(post).contains("Hanfu"));
    }

    /** From the app's start, logged in: "+", then this option of the chooser. */
    private <T extends Activity> T start(int option, Class<T> screen) {
        // Only the first call logs in and opens the chooser. Later calls reuse the same pre.
        if (main == null) {
            main = startLoggedIn();
            click(main, R.id.iv_add);
            pre = next(main, PublishPreActivity.class);
        }
        click(pre, option);
        return next(pre, screen);
    }

    /** Publishes; the screen closes with RESULT_OK and so closes the chooser. */
    private void publish(Activity screen) {
        click(screen, R.id.publish);
        // Waits up to 15 s for the screen to finish. It then delivers its result to pre, which
        // must finish in turn.
        waitFor(screen::isFinishing, 15_000);
        back(pre, screen);
        assertTrue(pre.isFinishing());
    }

    /** Delivers the result of {@code to}, which {@code from} started for a result. */
    private static void back(Activity from, Activity to) {
        // receiveResult matches the request by to's launching intent, so to must have been started
        // for a result by from.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    private void choose(int item) {
        // Clicks the list item at this index in the latest AlertDialog, then runs pending work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void presetTag(Activity screen, int row) {
        click(screen, R.id.tv_tag);
        AddTagActivity tag = next(screen, AddTagActivity.class);
        ((ListView) tag.findViewById(R.id.lv_add_tag)).performItemClick(null, row, 0);
        back(screen, tag);
    }

    /** The feed's positions of posts with this subject, after tapping the shown home tab (which reloads it). */
    private List<Integer> find(String subject) {
        // Tapping the home tab reloads the feed. The loop rescans from scratch on each poll for up
        // to 10 s, skipping items that are not Contents. If nothing turns up, the list is returned
        // empty.
        click(main, R.id.ly_home);
        List<Integer> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            for (int i = 0; i < feed().getCount(); i++) {
                if (feed().getItem(i) instanceof Contents && subject.equals(((Contents) feed().getItem(i)).getSubject())) {
                    found.add(i);
                }
            }
            return !found.isEmpty();
        }, 10_000);
        return found;
    }

    /** The first topic of the search tab's topics screen, "newest" order. */
    private TCInfo newestTopic() {
        // Opens the topics screen from the search tab and selects the newest order. The last
        // fragment that is not hidden is taken as the one shown.
        click(main, R.id.ly_search);
        click(main, R.id.ll_tc);
        HotNewActivity topics = next(main, HotNewActivity.class);
        click(topics, R.id.newest);
        Fragment newest = null;
        for (Fragment f : topics.getSupportFragmentManager().getFragments()) {
            newest = f.isHidden() ? newest : f;
        }
        ListView list = newest.getView().findViewById(R.id.lv_contents);
        // Waits up to 10 s for the list to have rows, then returns the first.
        waitFor(() -> list.getAdapter().getCount() > 0, 10_000);
        return (TCInfo) list.getAdapter().getItem(0);
    }

    private Adapter feed() {
        return ((ListView) main.findViewById(R.id.lv_contents)).getAdapter();
    }

    private DetailActivity open(String subject) {
        ((ListView) main.findViewById(R.id.lv_contents)).performItemClick(null, find(subject).get(0), 0);
        return next(main, DetailActivity.class);
    }

    private static Contents content(DetailActivity detail) {
        // Reads the Contents the feed handed to DetailActivity in its content extra.
        return (Contents) detail.getIntent().getSerializableExtra("content");
    }

    /** Per cell of the photo grid, as the screen lays it out: R.id.iv_add for the add tile, R.id.iv_pic for a photo. */
    private static List<Integer> tiles(Activity screen) {
        // grid lays the cells out first, so the child count matches what the screen shows.
        ViewGroup grid = grid(screen);
        List<Integer> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.add(grid.getChildAt(i).findViewById(R.id.iv_add).getVisibility() == View.VISIBLE ? R.id.iv_add : R.id.iv_pic);
        }
        return tiles;
    }

    private static ViewGroup grid(Activity screen) {
        ViewGroup grid = screen.findViewById(R.id.gv_pic);
        // Measures at exactly 1080 px wide with unconstrained height, then lays out at that size
        // so every cell exists as a child.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    private void addTile(Activity screen) {
        // Clicks the add tile in its current cell. If no add tile is shown, indexOf gives -1 and
        // the lookup fails.
        assertTrue(grid(screen).getChildAt(tiles(screen).indexOf(R.id.iv_add)).findViewById(R.id.iv_add).performClick());
        idle();
    }

    /** Taps the add tile (choosing the gallery where asked); answers the picker's intent. */
    private Intent openPicker(Activity screen) {
        addTile(screen);
        // The post screen first asks camera or gallery, and item 1 is the gallery. Other screens
        // go straight to the picker, which must be ImageSelectorActivity.
        if (screen instanceof PublishActivity) {
            choose(1);
        }
        Intent picker = nextIntent(screen);
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    /** How many photos the picker is told it may still add. */
    private int room(Activity screen) {
        // Reads KEY_MAX_SELECT_COUNT from the picker intent, 0 if absent.
        return openPicker(screen).getIntExtra(ImageSelectorActivity.KEY_MAX_SELECT_COUNT, 0);
    }

    private void pickPhotos(Activity screen, String... paths) {
        // The picker answers under select_result with the chosen paths in order.
        shadowOf(screen).receiveResult(openPicker(screen), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
        idle();
    }

    /** VideoActivity's camcorder fills the file asked for; the device knows the clip's size. */
    private byte[] recordVideo(PublishVideoActivity video) throws IOException {
        // Item 0 opens VideoActivity, which starts the capture intent. The clip is written to its
        // EXTRA_OUTPUT, and the recorder returns the file's path under path.
        click(video, R.id.addvideo);
        choose(0);
        VideoActivity recorder = next(video, VideoActivity.class);
        Intent capture = nextIntent(recorder);
        byte[] clip = "moving pictures".getBytes();
        write(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), clip);
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null);
        String path = shadowOf(recorder).getResultIntent().getStringExtra("path");
        // Gives that path a height of 720, a width of 1280 and a rotation of 0, so the screen can
        // read the clip's size.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "0");
        back(video, recorder);
        return clip;
    }

    /** The gallery, asked for an image, answers with the picture's file. */
    private byte[] pickCover(PublishVideoActivity video) throws IOException {
        click(video, R.id.addpic);
        choose(1);
        Intent gallery = nextIntent(video);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals("image/*", gallery.getType());
        shadowOf(video).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo("cover.png")))));
        // photo wrote png() into cover.png, so these bytes equal the cover's content.
        return png();
    }

    /** RecorderDialog: the microphone fills the recorder's file while the button is held. */
    private byte[] record(PublishActivity post) throws IOException {
        // Item 0 opens the RecorderDialog. Pressing line_progress starts recording, and the voice
        // bytes are written to the MediaRecorder's output path, read from recorder utils'
        // mediaRecorder field.
        click(post, R.id.tv_recorder);
        choose(0);
        RecorderDialog dialog = (RecorderDialog) ShadowDialog.getLatestDialog();
        View hold = dialog.findViewById(R.id.line_progress);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(dialog.getRecorderUtils(), "mediaRecorder");
        byte[] voice = "voice of the fair".getBytes();
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), voice);
        // Releases the button 1000 ms after the press. okImg then confirms, and the post screen
        // must show the voice note layout.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        dialog.findViewById(R.id.okImg).performClick();
        idle();
        assertEquals(View.VISIBLE, post.findViewById(R.id.media_layout).getVisibility());
        return voice;
    }

    private static byte[] png() {
        // A solid 48 by 32 colour image. Tests compare uploads with a fresh call, so equal input
        // must compress to equal bytes.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture in the device's storage. */
    private static String photo(String name) throws IOException {
        // Writes png() under this name in external storage, replacing any file already there, and
        // returns the path.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), png());
        return file.getPath();
    }

    /** Another app writes through the content URI (the descriptor is left open: closing it needs java.io opened). */
    private static void write(Uri uri, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(uri, "w").getFileDescriptor())) {
            out.write(bytes);
        }
    }

    private static byte[] fetch(String url) throws IOException {
        // A plain GET of the link. The whole body is read so tests can compare bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}

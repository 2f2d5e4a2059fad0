/*
 * Robolectric tests that drive the player screen from end to end. Each test starts the API stub on
 * a free port and opens the activity with an Intent that points at the stub and at playlist files.
 * It hands the player view a SurfaceTexture, then advances the main looper and checks the seek
 * bar, the buttons and the request lines the stub has recorded. Replies come from other threads,
 * so waitFor polls with real sleeps, while play moves only Robolectric's clock. open or openHome
 * must run before any helper that reads activity or seekBar.
 */
package com.zaltavo.lsmobileappechl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;
import com.syvonex.player.sdk.SyvonexPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The player screen as the app opens it: the real SyvonexProcessor playing playlists of the test
 * resources through the SimpleExoPlayer of stubs/, and the API stand-in of stubs/ receiving the
 * requests on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaltavo.lsmobileappechl") // its clock is Robolectric's then
public class SyvonexPanoPlayerActivityTest {
   /**
    * Playlist lengths in milliseconds; a test reads seekBar.getMax() reaching one of them as the
    * sign that that stream has loaded.
    */
   private static final int HOME_MS = 40000;
   private static final int PANO_MS = 18000;
   private static final int FRENCH_MS = 30000;
   /**
    * Must match the activity's log tag, since logged() reads only entries under this tag.
    */
   private static final String TAG = "SyvonexPanoPlayerActivity";

   private ApiServer server;
   private ActivityController<SyvonexPanoPlayerActivity> controller;
   private SyvonexPanoPlayerActivity activity;
   private SeekBar seekBar;

   @Before
   public void startServer() throws IOException {
      // Port 0 lets the stub pick a free port, which open() reads back through server.port().
      server = ApiServer.start(0);
   }

   @After
   public void stopServer() {
      server.stop();
   }

   /** Opens the screen as the app does, and hands the player view its SurfaceTexture. */
   private void open(String home, String away, String pano, String french) {
      // ApiUrl sends every request to the local stub, and the key and id extras come back in its
      // activity line as API_KEY=k1, APP_ID=a1, and so on.
      Intent intent = new Intent()
              .putExtra("ApiUrl", "http://127.0.0.1:" + server.port())
              .putExtra("ProductId", "p1").putExtra("ApiKey", "k1")
              .putExtra("AppId", "a1").putExtra("AppKey", "ak1").putExtra("GameId", "42")
              .putExtra("HomeStream", stream(home)).putExtra("AwayStream", stream(away))
              .putExtra("PanoStream", stream(pano)).putExtra("FrenchStream", stream(french));
      // setup() takes the activity through create, start and resume, so it is already playing when
      // the surface arrives.
      controller = Robolectric.buildActivity(SyvonexPanoPlayerActivity.class, intent).setup();
      activity = controller.get();
      seekBar = activity.findViewById(R.id.progress);
      SyvonexPlayer player = activity.findViewById(R.id.surface);
      SurfaceTexture texture = new SurfaceTexture(0);
      player.setSurfaceTexture(texture);
      // Calling the listener by hand stands in for Android reporting the surface as ready.
      player.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
   }

   private static String stream(String name) {
      // An empty name stays empty; the first test shows that a stream passed this way leaves its
      // button hidden.
      return name.isEmpty() ? "" : "src/test/resources/streams/" + name;
   }

   /** Opens the home stream alone and waits until it plays and its watch record is open. */
   private void openHome() throws InterruptedException {
      open("home.m3u8", "", "", "");
      // Length HOME_MS and exactly one "played id=1" line mean the home stream loaded and opened
      // watch record 1 with audio 0.
      waitFor(() -> seekBar.getMax() == HOME_MS && lines("played id=1 {game=42, audio=0") == 1);
   }

   /** Runs the main looper until the condition holds: the answers come from other threads. */
   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // At most 250 rounds of 20 ms, about five seconds of real time, before the assertion below
      // fails.
      for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
      // lets an answer that the server has just logged reach the activity
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static void play(long millis) {
      // idleFor moves Robolectric's clock and runs the tasks now due; with the instrumented
      // package the activity's clock follows, so playback advances by millis without real waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   private long lines(String prefix) {
      // Tests compare this with exact counts, so a duplicate request fails them as surely as a
      // missing one.
      return server.lines().stream().filter(line -> line.startsWith(prefix)).count();
   }

   private void click(int id) {
      activity.findViewById(id).performClick();
   }

   private int image() {
      // getCreatedFromResId returns the resource id the drawable was loaded from, so it can be
      // compared with R.drawable constants.
      return shadowOf(((ImageView) activity.findViewById(R.id.start_pause)).getDrawable()).getCreatedFromResId();
   }

   private int colour(int id) {
      return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
   }

   private boolean logged(String message) {
      // Only ERROR entries count, matched by the start of the message.
      return ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith(message));
   }

   @Test
   public void openReportsActivityShowsGivenStreamsPlaysAndOpensWatchRecord() throws Exception {
      open("home.m3u8", "away.m3u8", "", "french.m3u8");
      // The activity line must carry the four credentials as headers and game 42.
      waitFor(() -> seekBar.getMax() == HOME_MS && lines("played id=1 {game=42, audio=0") == 1
              && lines("activity {API_KEY=k1, APP_ID=a1, APP_KEY=ak1, PRODUCT_ID=p1} gameId=42") == 1);

      assertEquals("English", ((Button) activity.findViewById(R.id.play_modeHome)).getText().toString());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play_modeAway).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.play_modePano).getVisibility());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play_modeFrench).getVisibility());
      assertEquals(R.drawable.ic_pause_white_48dp, image());
      play(3000);
      // Three seconds of looper time must show at least two seconds of progress, leaving room for
      // startup.
      assertTrue(seekBar.getProgress() >= 2000);

      click(R.id.start_pause);
      waitFor(() -> lines("mark_end_time id=1 {game=42, audio=0") == 1);
   }

   private static long networkThreads() {
      // Counts Volley's network threads across the whole JVM, so the test compares the count
      // before and after.
      return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
   }

   @Test
   public void streamButtonsSwitchModeColourAndWatchRecord() throws Exception {
      long threadsBefore = networkThreads();
      open("home.m3u8", "away.m3u8", "pano.m3u8", "french.m3u8");
      waitFor(() -> seekBar.getMax() == HOME_MS && lines("played id=1 ") == 1);
      // Each row is a button, the stream length it should load, and the audio value expected in
      // the new watch record.
      int[][] presses = {
              {R.id.play_modeAway, FRENCH_MS, 2}, {R.id.play_modePano, PANO_MS, 3},
              {R.id.play_modeFrench, FRENCH_MS, 5}, {R.id.play_modeHome, HOME_MS, 0}};
      int[] buttons = {R.id.play_modeHome, R.id.play_modeAway, R.id.play_modePano, R.id.play_modeFrench};
      int record = 1;
      for (int[] press : presses) {
         play(2000);
         int offset = seekBar.getProgress();
         // Clearing the max makes waitFor pass only once the newly chosen stream has set its own
         // length.
         seekBar.setMax(0);
         click(press[0]);
         for (int button : buttons) {
            // Only the pressed button turns blue; the other three are gray.
            assertEquals(button == press[0] ? Color.BLUE : Color.GRAY, colour(button));
         }
         // Each switch closes record n and opens n+1. The first press closes id=1 and opens id=2
         // with audio=2, and the last closes id=4 and opens id=5 with audio=0.
         final String closed = "mark_end_time id=" + record + " ";
         final String opened = "played id=" + (record + 1) + " {game=42, audio=" + press[2] + ",";
         waitFor(() -> seekBar.getMax() == press[1] && lines(closed) == 1 && lines(opened) == 1);
         play(1000);
         // Progress goes on from where the old stream was, not from zero; the minus one allows for
         // rounding.
         assertTrue(seekBar.getProgress() >= offset + 1000 - 1);
         record++;
      }
      // ten requests, and at most one queue's threads
      assertTrue(networkThreads() - threadsBefore <= 4);
   }

   @Test
   public void pauseClosesRecordAndResumePlaysOn() throws Exception {
      openHome();
      play(3000);
      click(R.id.start_pause);
      // After the press the icon becomes play, showing the player is paused.
      assertEquals(R.drawable.ic_play_arrow_white_48dp, image());
      waitFor(() -> lines("mark_end_time id=1 ") == 1);

      play(5000);
      click(R.id.start_pause);
      assertEquals(R.drawable.ic_pause_white_48dp, image());
      play(1000);
      // Three seconds before the pause plus one after gives 3000 to 4000, so the five paused
      // seconds did not count.
      assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 4000);
   }

   @Test
   public void stopReleasesPlayerAndPlayStartsAgainFromTheBeginning() throws Exception {
      openHome();
      play(5000);
      click(R.id.stop);
      assertEquals(0, seekBar.getProgress());
      assertEquals(R.drawable.ic_play_arrow_white_48dp, image());
      waitFor(() -> lines("mark_end_time id=1 ") == 1);
      play(2000);
      // Stopped, the position stays at zero while the clock moves.
      assertEquals(0, seekBar.getProgress());

      // Reset so the wait below sees the restarted stream set its length again.
      seekBar.setMax(0);
      click(R.id.start_pause);
      assertEquals(R.drawable.ic_pause_white_48dp, image());
      waitFor(() -> seekBar.getMax() == HOME_MS && lines("played id=2 {game=42, audio=0") == 1);
      play(1000);
      // Playing after stop starts a new record, id=2, and the position starts again from zero.
      assertTrue(seekBar.getProgress() > 0 && seekBar.getProgress() <= 1000);

      // leaving the screen stops too
      controller.pause();
      // Pausing the activity resets progress as the stop button did and closes record 2.
      assertEquals(0, seekBar.getProgress());
      waitFor(() -> lines("mark_end_time id=2 ") == 1);
   }

   @Test
   public void backwardJumpsTenSecondsBackNotBelowZero() throws Exception {
      openHome();
      play(15000);
      click(R.id.backward);
      // 15000 minus 10000 gives 5000; the next press would give -5000, which is clamped to 0.
      assertEquals(5000, seekBar.getProgress());
      click(R.id.backward);
      assertEquals(0, seekBar.getProgress());
   }

   @Test
   public void dragSeeksAndProgressReportsAgainEveryThirtySeconds() throws Exception {
      openHome();
      play(31000);
      // Past thirty seconds, a second activity line and the close of record 1 show the periodic
      // report.
      waitFor(() -> lines("mark_end_time id=1 ") == 1 && lines("activity ") == 2);

      // fromUser=true makes the listener treat this as a drag and seek to 5000.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
      play(1000);
      assertTrue(seekBar.getProgress() >= 5000 && seekBar.getProgress() <= 6000);
   }

   @Test
   public void tapShowsControlsForFourSeconds() throws Exception {
      openHome();
      View controls = activity.findViewById(R.id.control_layout);
      View buttons = activity.findViewById(R.id.play_buttonBar);
      controls.setVisibility(View.GONE);
      buttons.setVisibility(View.GONE);

      click(R.id.surface);
      // At 3900 ms the controls still show; 100 ms more reaches four seconds and both hide.
      play(3900);
      assertEquals(View.VISIBLE, controls.getVisibility());
      assertEquals(View.VISIBLE, buttons.getVisibility());
      play(100);
      assertEquals(View.GONE, controls.getVisibility());
      assertEquals(View.GONE, buttons.getVisibility());
   }

   @Test
   public void unreadableStreamReachesOnErrorAndScreenStays() throws Exception {
      // No playlist by this name exists among the test resources, so the player reports an error.
      open("missing.m3u8", "", "", "");
      waitFor(() -> logged("Error:"));
      assertFalse(activity.isFinishing());
   }

   @Test
   public void failedRequestsAreLoggedAndPlaybackGoesOn() throws Exception {
      // Stopped before opening, the stub refuses every request the screen sends.
      server.stop();
      open("home.m3u8", "", "", "");
      waitFor(() -> seekBar.getMax() == HOME_MS && logged("Failed to send logApiActivity")
              && logged("Failed to send logWatch http"));
      click(R.id.start_pause);
      waitFor(() -> logged("Failed to send logWatching"));
      click(R.id.start_pause);
      play(2000);
      // Despite the failed requests, pausing and resuming still lets playback advance.
      assertTrue(seekBar.getProgress() > 0);
   }
}


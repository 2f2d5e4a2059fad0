package com.zaltavo.lsmobileappechl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.syvonex.player.sdk.SyvonexPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part for the player screen and no more. It opens the activity with
 * the Intent extras of stubs/launch.properties, hands the player view its SurfaceTexture as
 * Android's renderer would, and runs the main looper for some seconds. Not part of the test run:
 * mvn test -Dtest=PlayerLaunch (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLaunch {
   @Test
   public void launch() throws Exception {
      ShadowLog.stream = System.out;
      Properties extras = new Properties();
      try (InputStream in = new FileInputStream("stubs/launch.properties")) {
         extras.load(in);
      }
      Intent intent = new Intent();
      for (String name : extras.stringPropertyNames()) {
         String value = extras.getProperty(name);
         boolean stream = name.endsWith("Stream") && !value.isEmpty() && !value.contains("://");
         intent.putExtra(name, stream ? new File(value).getAbsolutePath() : value);
      }
      SyvonexPanoPlayerActivity activity =
              Robolectric.buildActivity(SyvonexPanoPlayerActivity.class, intent).setup().get();

      SyvonexPlayer player = activity.findViewById(R.id.surface);
      SurfaceTexture texture = new SurfaceTexture(0);
      player.setSurfaceTexture(texture);
      player.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);

      for (int i = 0; i < 50; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
         Thread.sleep(100);
      }
   }
}

/*
 * Plays a game's video through a Syvonex processor drawing into a player view, with on-screen
 * controls, switchable stream modes and usage reporting over HTTP. onCreate reads the API base
 * URL, credentials and game id from the launching Intent, reports API activity, and wires the
 * buttons and seek bar; playback starts only once the player's surface texture becomes available,
 * and the first start builds the processor from stream URLs that are also Intent extras. While
 * playing, a Handler tick moves the seek bar each second and sends a watching update plus an
 * activity report once 30 seconds of ticks add up. logWatch posts a "played" record and stores the
 * returned id in WatchedId; logWatching later marks the end time against whatever id is stored
 * then. All requests share one static Volley queue.
 */
package com.zaltavo.lsmobileappechl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syvonex.player.sdk.OnPlayerReadyListener;
import com.syvonex.player.sdk.SyvonexPlayer;
import com.syvonex.player.sdk.SyvonexProcessor;
import com.syvonex.player.sdk.PlayMode;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SyvonexPanoPlayerActivity class displays a player with interactive controls
 */
public class SyvonexPanoPlayerActivity extends Activity implements SyvonexPlayer.SurfaceTextureListener {

   /**
    * Tag for every error this activity logs.
    */
   private static final String TAG = SyvonexPanoPlayerActivity.class.getSimpleName();
   /**
    * The base URL and the four credential values below come from the launching Intent in onCreate;
    * each request URL appends the credentials as PRODUCT_ID, API_KEY, APP_ID and APP_KEY query
    * parameters.
    */
   private String ApiUrl;
   private String ProductId;
   private String ApiKey;
   private String AppId;
   private String AppKey;
   /**
    * Used in the played URL path and as "gameId" in the activity report body.
    */
   private String GameId;
   /**
    * Stream id sent by logWatch; 0 (the home stream) adds no id segment to the URL, and the away,
    * pano and French buttons set it to their GAMESTREAMID constants.
    */
   private int AudioId = 0;
   /**
    * Id returned by the played endpoint and used in the mark_end_time path; it stays 0 until the
    * first played response arrives.
    */
   private int WatchedId = 0;
   private SurfaceTexture texture;
   /**
    * Checked only in stop(), which also stops recording when this is true.
    */
   private boolean isRecording;
   private ImageView start_pause;
   /**
    * Flipped by the play/pause button; the progress tick stops rescheduling itself once this is
    * false.
    */
   private boolean isPlaying;
   private Button startRecording;
   private SeekBar seekBar;
   /**
    * Set from the processor when the player is ready; progress ticks run only while it is
    * positive.
    */
   private long duration;
   /**
    * Kept so the running tick can be removed before a new one is posted and on stop.
    */
   private Runnable updateProgressRunnable;
   public static final int DELAY_MILLIS = 1000;
   public static final int DELAY_HIDING_CONTROLS_MILLIS = 4000;
   public static final int LOG_WATCHING_AFTER_MILLS = 30000;// 30 seconds
   /**
    * Milliseconds of ticks added up since the last periodic report; pause and stream switches
    * reset it to 0, so the next report counts from that point.
    */
   private long TimeSinceLastLogWatching = 0;
   /**
    * Set when the activity object is built, so the first tick adds all time since then; for
    * example, built at 0 ms with a first tick at 5000 ms adds 5000.
    */
   private long PreviousTimeStamp = System.currentTimeMillis();

   /**
    * Parsed from Intent extras in startPlaying; an empty extra gives an empty URI.
    */
   private Uri HomeStream;
   private Uri AwayStream;
   private Uri PanoStream;
   private Uri FrenchStream;

   /**
    * Stream ids reported to the played endpoint: the away, pano and French buttons send 2, 3 and
    * 5, while the home button sends 0 and so no id segment.
    */
   public static final int GAMESTREAMID_HOME = 1;
   public static final int GAMESTREAMID_AWAY = 2;
   public static final int GAMESTREAMID_PANO = 3;
   public static final int GAMESTREAMID_VIPR = 4;
   public static final int GAMESTREAMID_FRENCH = 5;

   /**
    * True after stop(); the next play-button press then rebuilds playback state through
    * startPlaying instead of toggling pause.
    */
   private boolean isStopped = false;
   /**
    * Created while the activity is constructed on the main thread, so progress ticks run on the UI
    * thread and may touch views.
    */
   private Handler handler = new Handler();
   private SyvonexProcessor syvonexProcessor;
   private SyvonexPlayer syvonexPlayer;
   private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
   /**
    * Static, so every instance of this activity reuses the same queue.
    */
   private static RequestQueue requestQueue;

   @Override
   protected void onPause() {
      super.onPause();
      // Leaving the foreground stops playback, which also resets the seek bar and cancels the
      // progress tick.
      stop();
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.syvonex_pano_player);

      Intent intent = getIntent();
      if (intent != null) {
         ApiUrl = intent.getStringExtra("ApiUrl");
         ProductId = intent.getStringExtra("ProductId");
         ApiKey = intent.getStringExtra("ApiKey");
         AppId = intent.getStringExtra("AppId");
         AppKey = intent.getStringExtra("AppKey");
         GameId = intent.getStringExtra("GameId");
      }

      // One activity report at creation, before any playback starts.
      logApiActivity();

      syvonexPlayer = findViewById(R.id.surface);
      // Playback starts from the surface callback below, not from onCreate.
      syvonexPlayer.setSurfaceTextureListener(this);

      start_pause = findViewById(R.id.start_pause);
      start_pause.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // After a stop, the button restarts playback fully; otherwise it toggles between pause
            // and resume.
            if (isStopped) {
               startPlaying();
            } else {
               if (isPlaying) {
                  pause();
               } else {
                  resume();
                  // The tick stops rescheduling itself while paused, so resuming must post a new
                  // one.
                  startUpdatingProgress();
               }

               // Flipped only after the call, because pause() acts only while isPlaying is still
               // true.
               isPlaying = !isPlaying;
               updateImage();
            }
         }
      });

      findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            stop();
         }
      });

      findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Steps back 10 in the processor's offset units and moves the seek bar to match at
            // once instead of waiting for the next tick.
            syvonexProcessor.jumpBackwards(10);
            seekBar.setProgress(syvonexProcessor.getCurrentOffset());
         }
      });

      seekBar = findViewById(R.id.progress);
      // Attached in onPlayerReady only once a positive duration is known.
      onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The tick's own setProgress calls also arrive here with fromUser false; only user
            // drags seek the processor.
            if (fromUser)
               syvonexProcessor.jumpToTimestamp(progress);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {

         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {

         }
      };

      final LinearLayout controlLayout = findViewById(R.id.control_layout);
      final LinearLayout buttonBar = findViewById(R.id.play_buttonBar);

      syvonexPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap shows the controls and posts its own hide 4 seconds later; earlier
                // timers stay posted, so taps at 0 s and 3 s hide the controls at 4 s.
                controlLayout.setVisibility(View.VISIBLE);
                buttonBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlLayout.setVisibility(View.GONE);
                        buttonBar.setVisibility(View.GONE);
                    }
                }, DELAY_HIDING_CONTROLS_MILLIS);
            }
         }
       );
   }

   /**
    * Passed to the processor builder in startPlaying, which delivers these callbacks.
    */
   private OnPlayerReadyListener onPlayerReadyListener = new OnPlayerReadyListener() {

      @Override
      public void onPlayerReleased() {
         // Marks the end time of the current watch record when the player is released.
         logWatching();
      }

      @Override
      public void onError(Exception e) {
         Log.e(TAG, "Error:" + (e == null ? "NULL" : e.getMessage()));
      }

      @Override
      public void onPlayerReady() {
         duration = syvonexProcessor.getDuration();
         // When the duration is not positive, the seek bar keeps no listener and no progress tick
         // is started.
         if (duration > 0) {
            seekBar.setMax((int) duration);
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            startUpdatingProgress();
         }
      }



      @Override
      public void onPlayerCreated(SimpleExoPlayer simpleExoPlayer) {

      }

      @Override
      public void onPlayerStateChanged(int playbackState) {

      }
   };

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      // The processor already exists only after a first start, so on the first call this just
      // stores the texture and startPlaying builds the processor with the player view.
      texture = surfaceTexture;
      if (syvonexProcessor != null) {
         syvonexProcessor.setTexture(surfaceTexture);
         syvonexProcessor.setSurfaceSize(width, height);
      }

      startPlaying();
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      // Keeps the processor's texture and surface size in step with the view.
      texture = surfaceTexture;
      if (syvonexProcessor != null) {
         syvonexProcessor.setTexture(surfaceTexture);
         syvonexProcessor.setSurfaceSize(width, height);
      }
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

      return true;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

   }

   private void pause() {
      if(isPlaying) {
         // Resets the periodic counter and marks the end of the current watch before pausing.
         TimeSinceLastLogWatching = 0;
         logWatching();
         syvonexProcessor.pause();
      }
   }

   private void resume() {
      // After a stop, the processor has to be started again before it can resume.
      if(isStopped)
         syvonexProcessor.start();

      syvonexProcessor.resume();
   }

   /**
    * The first call builds the processor, reads the stream URLs and wires the mode buttons; later
    * calls reuse that processor and only restart it.
    */
   private void startPlaying() {
      if (syvonexProcessor == null) {

         Intent intent = getIntent();
         if (intent != null) {

            String homeStream = intent.getStringExtra("HomeStream");
            String awayStream = intent.getStringExtra("AwayStream");
            String panoStream = intent.getStringExtra("PanoStream");
            String frenchStream = intent.getStringExtra("FrenchStream");

            HomeStream = Uri.parse(homeStream.length() > 0 ? homeStream : "");
            AwayStream = Uri.parse(awayStream.length() > 0 ? awayStream : "");
            PanoStream = Uri.parse(panoStream.length() > 0 ? panoStream : "");
            FrenchStream = Uri.parse(frenchStream.length() > 0 ? frenchStream : "");

            // Source for HIGHLIGHT mode: empty by default, the away stream if given, and then the
            // French stream if given, since that check comes later; with both given, the away and
            // French buttons both play the French stream.
            Uri VIPRStream = Uri.parse("");

            final Button homeButton = findViewById(R.id.play_modeHome);
            final Button awayButton = findViewById(R.id.play_modeAway);
            final Button panoButton = findViewById(R.id.play_modePano);
            final Button frenchButton = findViewById(R.id.play_modeFrench);

            // Home is shown as selected when playback first starts.
            homeButton.setBackgroundColor(Color.BLUE);
            awayButton.setBackgroundColor(Color.GRAY);
            panoButton.setBackgroundColor(Color.GRAY);
            frenchButton.setBackgroundColor(Color.GRAY);

            // A mode button is shown only when its stream extra is non-empty; a click highlights
            // it, switches the processor mode, closes the current watch record and opens a new one
            // for its stream id.
            if(homeStream.length() > 0) {

               homeButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     homeButton.setBackgroundColor(Color.BLUE);
                     awayButton.setBackgroundColor(Color.GRAY);
                     panoButton.setBackgroundColor(Color.GRAY);
                     frenchButton.setBackgroundColor(Color.GRAY);

                     syvonexProcessor.changePlayMode(PlayMode.HD);
                     // Ending the old record before logWatch replaces WatchedId keeps the end time
                     // on the stream that was playing.
                     TimeSinceLastLogWatching = 0;
                     logWatching();
                     AudioId = 0 ;
                     logWatch(AudioId);
                  }
               });
            }
            else{
               homeButton.setVisibility(View.GONE);
            }

            if(awayStream.length() > 0){
               VIPRStream = AwayStream;
                  awayButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                        homeButton.setBackgroundColor(Color.GRAY);
                        awayButton.setBackgroundColor(Color.BLUE);
                        panoButton.setBackgroundColor(Color.GRAY);
                        frenchButton.setBackgroundColor(Color.GRAY);

                        syvonexProcessor.changePlayMode(PlayMode.HIGHLIGHT);
                        TimeSinceLastLogWatching = 0;
                        logWatching();
                        AudioId = GAMESTREAMID_AWAY;
                        logWatch(AudioId);
                     }
                  });
            }
            else{
               awayButton.setVisibility(View.GONE);
            }


            if(panoStream.length() > 0){
                  panoButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                        homeButton.setBackgroundColor(Color.GRAY);
                        awayButton.setBackgroundColor(Color.GRAY);
                        panoButton.setBackgroundColor(Color.BLUE);
                        frenchButton.setBackgroundColor(Color.GRAY);

                        syvonexProcessor.changePlayMode(PlayMode.PANORAMIC);
                        TimeSinceLastLogWatching = 0;
                        logWatching();
                        AudioId = GAMESTREAMID_PANO;
                        logWatch(AudioId);
                     }
                  });
            }
            else {
               panoButton.setVisibility(View.GONE);
            }


            if(frenchStream.length() > 0){
               VIPRStream = FrenchStream;

               // When a French stream exists, the home button is relabelled English.
               homeButton.setText("English");

               frenchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     homeButton.setBackgroundColor(Color.GRAY);
                     awayButton.setBackgroundColor(Color.GRAY);
                     panoButton.setBackgroundColor(Color.GRAY);
                     frenchButton.setBackgroundColor(Color.BLUE);

                     syvonexProcessor.changePlayMode(PlayMode.HIGHLIGHT);
                     TimeSinceLastLogWatching = 0;
                     logWatching();
                     AudioId = GAMESTREAMID_FRENCH;
                     logWatch(AudioId);

                  }
               });
            }
            else{
               frenchButton.setVisibility(View.GONE);
            }

            // Maps three play modes to stream URIs; the away and French buttons both select
            // HIGHLIGHT, so they share VIPRStream.
            syvonexProcessor = new SyvonexProcessor.Builder(this)
                    .info(PlayMode.HD, HomeStream)
                    .info(PlayMode.HIGHLIGHT, VIPRStream)
                    .info(PlayMode.PANORAMIC, PanoStream)
                    .player(this.syvonexPlayer)
                    .listener(onPlayerReadyListener)
                    .build();

            start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
            syvonexPlayer.setVisibility(View.VISIBLE);
            syvonexProcessor.start();
         }
      }

      // Runs on every call, including a restart after stop with the existing processor.
      start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
      syvonexPlayer.setVisibility(View.VISIBLE);
      syvonexProcessor.start();
      isPlaying = true;
      isStopped = false;
      updateImage();
      // Opens a new watch record for the stream last selected, so a restart reports the same
      // stream again.
      logWatch(AudioId);
   }

   private void startUpdatingProgress() {
      // Removing the old tick first keeps only one update loop running.
      if (updateProgressRunnable != null)
         handler.removeCallbacks(updateProgressRunnable);

      updateProgressRunnable = new Runnable() {
         @Override
         public void run() {
            // The loop ends here without rescheduling once paused or when the duration is unknown.
            if (duration > 0 && isPlaying) {
               int time = syvonexProcessor.getCurrentOffset();
               seekBar.setProgress(time);
               long currentTimeStamp = System.currentTimeMillis();
               // With ticks 1000 ms apart, the 30th tick brings the sum to 30000 and triggers both
               // reports.
               TimeSinceLastLogWatching += currentTimeStamp - PreviousTimeStamp;

               PreviousTimeStamp = currentTimeStamp;

               if(TimeSinceLastLogWatching >= LOG_WATCHING_AFTER_MILLS){
                  TimeSinceLastLogWatching = 0;
                  logWatching();
                  logApiActivity();
               }

               handler.postDelayed(updateProgressRunnable, DELAY_MILLIS);
            }
         }
      };

      // The first tick runs right away; later ones follow DELAY_MILLIS apart.
      handler.post(updateProgressRunnable);
   }

   private void stop() {
      // The guard keeps a second stop, such as onPause after the stop button, from stopping the
      // processor twice; the UI reset below runs every time.
      if (!isStopped) {
         if (syvonexProcessor != null) {
            syvonexProcessor.stop();
            isPlaying = false;

            handler.removeCallbacks(updateProgressRunnable);
         }
      }

      isStopped = true;
      seekBar.setProgress(0);
      updateImage();

      if (isRecording) {
         if (syvonexProcessor != null)
            syvonexProcessor.stopRecording();
      }
   }

   private void updateImage() {
      int img = isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp;
      start_pause.setImageResource(img);
   }

   /**
    * One RequestQueue serves every request of the app: each queue starts dispatcher threads that
    * are never stopped.
    */
   private RequestQueue requestQueue() {
      // Built lazily with the application context, so the static queue does not hold on to this
      // activity.
      if (requestQueue == null) {
         requestQueue = Volley.newRequestQueue(getApplicationContext());
      }
      return requestQueue;
   }

   private void logWatch(Integer audioStreamId) {
      RequestQueue queue = requestQueue();

      // Example: AudioId 3 gives ApiUrl/games/{GameId}/played/3 followed by the credential query
      // parameters.
      String url =ApiUrl + "/games/" + GameId + "/played";
      if(audioStreamId > 0){
         url += "/" + audioStreamId;
      }

      url += "?PRODUCT_ID=" + ProductId;
      url += "&API_KEY=" + ApiKey;
      url += "&APP_ID=" + AppId;
      url += "&APP_KEY=" + AppKey;

      // Posts an empty JSON object; only the URL carries the data.
      JSONObject jsonBody = new JSONObject();

      JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
              (Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                 @Override
                 public void onResponse(JSONObject response) {

                    try {
                       // Stores the new record's id for later logWatching calls; a response
                       // without "id" keeps the previous value and prints the stack trace.
                       WatchedId = response.getInt("id");
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                 }
              }, new Response.ErrorListener() {

                 @Override
                 public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Failed to send logWatch http request via Volley");
                 }
              });

      queue.add(jsonObjectRequest);
   }

   private void logWatching() {
      RequestQueue queue = requestQueue();
      // Uses WatchedId as it stands when called, 0 if no played response has arrived yet; the
      // response body is ignored.
      String url = this.ApiUrl + "/game/mark_end_time/" + this.WatchedId;
      url += "?PRODUCT_ID="+ProductId ;
      url += "&API_KEY="+ApiKey ;
      url += "&APP_ID="+AppId ;
      url += "&APP_KEY="+AppKey ;

      StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                 }
              }, new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Failed to send logWatching http request via Volley");
         }
      });

      queue.add(stringRequest);

   }

   private void logApiActivity() {
      RequestQueue queue = requestQueue();

      String url = this.ApiUrl + "/sessions/apikey_activity";
      url += "?PRODUCT_ID=" + ProductId;
      url += "&API_KEY=" + ApiKey;
      url += "&APP_ID=" + AppId;
      url += "&APP_KEY=" + AppKey;

      // Body is {"gameId": GameId}; with a null GameId, org.json's put removes the key and the
      // body is {}.
      JSONObject jsonBody = new JSONObject();
      final String requestBody;

      try {
         jsonBody.put("gameId", GameId);
      } catch (JSONException jsonError) {
         // On a JSON error the request is still sent with the body built so far.
         Log.e(TAG + "::logApiActivity", jsonError.toString());

      }

      requestBody = jsonBody.toString();

      StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                 }
              }, new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Failed to send logApiActivity http request via Volley");
         }
      }) {
         // StringRequest sends form parameters by default; these overrides send the JSON text as a
         // UTF-8 body instead.
         @Override
         public String getBodyContentType() {
            return "application/json; charset=utf-8";
         }

         @Override
         public byte[] getBody() throws AuthFailureError {
            try {
               return requestBody == null ? null : requestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
               Log.e(TAG + "::logApiActivity", "Unsupported Encoding while trying to get the bytes");
               return null;
            }
         }
      };

      queue.add(stringRequest);
   }

}

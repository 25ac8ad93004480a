/*
 * Plays a title's video or links out to its sources. onCreate reads the intent extras and the
 * saved play-on-open setting. It then turns the JSON "data" extra into one icon button per source
 * and notes the first YouTube watch link it sees. When a video id is set, either by the caller or
 * by play-on-open for an official source, an embedded YouTube player fragment is added, and this
 * activity, as its initialization listener, loads the video. Orientation decides whether the
 * system bars and the play-on-open switch are shown, and the end of the video closes the screen.
 */
package obmevio.omega.pages.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import obmevio.common.Analytics;
import obmevio.common.R;
import obmevio.omega.Json;
import obmevio.omega.UI;
import obmevio.omega.model.C;
import obmevio.omega.sebebe.Function;
import obmevio.omega.utils.Logs;

public class VideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
  /**
   * Extra keys read in onCreate. full_control is read as a string, so only a String extra equal to
   * "true" in any case turns full control on, and a boolean extra reads as false.
   */
  public static final String 
    TAG = "VideoActivity",
    YOUTUBE_URL_PREFIX = "https://www.youtube.com/watch?v=",
    ARG_MEM_ID = "mem_id",
    ARG_ID = "id", ARG_DATA = "data",
    ARG_FULL_CONTROL = "full_control",
    ARG_TYPE = "type";
  /**
   * Request code for the recovery dialog shown in onInitializationFailure.
   */
  private static final int RECOVERY_REQUEST = 1;
  /**
   * videoId is what the player loads; movieId is the YouTube id found in the data, which
   * play-on-open copies into videoId.
   */
  private String memId, videoId, movieId, type;
  private boolean handleError = true;
  private StateChangeListener stateChangeListener = new StateChangeListener();
  private boolean fullControl = false, fullScreen = false;
  /**
   * Only onVideoEnded acts: on Lollipop and later it finishes the activity with its exit
   * transition, while older versions leave the screen open.
   */
  private class StateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
    @Override
    public void onAdStarted() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
    }

    @Override
    public void onLoaded(String arg0) {
    }

    @Override
    public void onLoading() {
    }
    @Override
    public void onVideoEnded() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        finishAfterTransition();
      }
    }

    @Override
    public void onVideoStarted() {
    }
  }
  private YouTubePlayerFragment youTubeFragment;
  /**
   * playOnOpenVisible records whether data was given, so showSystemBars brings the switch back
   * only when it was meant to show.
   */
  boolean complainsVisible = false, playOnOpen = false, playOnOpenVisible = true;
  public static final String PLAY_VIDEO_ON_OPEN = "play_video_on_open";
  public SwitchCompat playOnOpenSwitch;

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.fragment_video);
    playOnOpenSwitch = findViewById(R.id.play_on_open_switch);
    // A missing or empty type becomes "unknown", so the analytics event name always has a type
    // part.
    type = getIntent().getStringExtra(ARG_TYPE);
    if (type == null || type.isEmpty()) {
      type = "unknown";
    }
    memId = getIntent().getStringExtra(ARG_MEM_ID);
    videoId = getIntent().getStringExtra(ARG_ID);
    fullControl = Boolean.parseBoolean(getIntent().getStringExtra(ARG_FULL_CONTROL));
    var sharedPrefs = getSharedPreferences("obmevio", MODE_PRIVATE);
    // getBoolean throws when the key holds another type; the bad value is removed and playOnOpen
    // stays false.
    try {
      playOnOpen = sharedPrefs.getBoolean(PLAY_VIDEO_ON_OPEN, false);
    } catch (Throwable e) {
      sharedPrefs.edit().remove(PLAY_VIDEO_ON_OPEN).apply();
    }
    playOnOpenSwitch.setChecked(playOnOpen);
    // Turning the switch on plays the found YouTube id at once, and initYoutubeView ignores later
    // calls once a player exists, so toggling does not add a second one. Turning it off only saves
    // the setting.
    playOnOpenSwitch.setOnCheckedChangeListener((view, newValue) -> {
      getSharedPreferences("obmevio", MODE_PRIVATE).edit().putBoolean(PLAY_VIDEO_ON_OPEN, newValue).apply();
      if (movieId != null && newValue) {
        videoId = movieId;
        initYoutubeView();
      }
    });
    final var title = (TextView) findViewById(R.id.watch_on_text);
    LinearLayout playButtons = (LinearLayout) findViewById(R.id.playButtons);
    final var data = getIntent().getStringExtra(ARG_DATA);
    // Without data there is nothing to link to, so the title, buttons and switch are hidden and
    // stay hidden after rotation.
    if (data == null) {
      title.setVisibility(View.GONE);
      playButtons.setVisibility(View.GONE);
      playOnOpenSwitch.setVisibility(View.GONE);
      playOnOpenVisible = false;
    } else {
      playOnOpenVisible = true;
      try {
        var root = (ObjectNode) Json.INSTANCE.unserialize(data);
        // Each top-level field name is a source, and its value holds "deeplinks", "links" and
        // "fromOfficial".
        for (var source : (Iterable<String>) root::fieldNames) {
          JsonNode node = root.get(source);
          Uri deeplink = null;
          // The first deeplink that parses is kept for the whole source.
          for (var deeplinkNode : node.path("deeplinks")) {
            try {
              deeplink = Uri.parse(deeplinkNode.asText());
              break;
            } catch (Exception e) {
              Logs.e(this, e);
            }
          }
          final var fromOfficial = node.path("fromOfficial").asBoolean(false);
          // Links are tried in order until one button is set up, so each source gets at most one
          // button; a link whose setup throws is logged and the next one is tried.
          for (var urlNode : (Iterable<JsonNode>) node.path("links")) {
            var url = urlNode.asText(null);
            if (url == null) continue;
            // Only the first YouTube watch link across all sources sets movieId, taken as the
            // trimmed text after the prefix: " abc " gives "abc", and nothing after the prefix
            // leaves movieId null.
            if (movieId == null && url.startsWith(YOUTUBE_URL_PREFIX)) {
              movieId = url.substring(YOUTUBE_URL_PREFIX.length()).trim();
              if (movieId.isEmpty()) {
                movieId = null;
              }
            }
            // Play-on-open only picks a video for official sources and never overrides an id
            // passed by the caller; movieId may still be null here if no YouTube link has been
            // seen yet.
            if (playOnOpen && videoId == null && fromOfficial) {
              videoId = movieId;
            }
            try {
              setupPlayButton(playButtons, Uri.parse(url), deeplink, source);
              break;
            } catch (Exception e) {
              if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
              }
            }
          }
        }
      } catch (Exception e) {
        // An error here stops the remaining sources but keeps the buttons already added.
        Log.e(TAG, "" + e.getMessage());
      }
    }
    if (videoId != null) {
      initYoutubeView();
    }
    // Applies the bar layout for the starting orientation; onConfigurationChanged repeats it when
    // the activity receives later changes itself.
    handleOrientation(getResources().getConfiguration().orientation);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    handleOrientation(newConfig.orientation);
  }
  
  private void handleOrientation(int orientation) {
    // Orientations other than landscape and portrait leave the bars as they are.
    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE: {
        hideSystemBars();
        break;
      }
      case Configuration.ORIENTATION_PORTRAIT: {
        showSystemBars();
        break;
      }
    }
  }
  private void showSystemBars() {
    // 0 clears every system UI flag, bringing the status and navigation bars back.
    getWindow().getDecorView().setSystemUiVisibility(0);
    var actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.show();
    }
    if (playOnOpenVisible) {
      playOnOpenSwitch.setVisibility(View.VISIBLE);
    }
  }
  private void hideSystemBars() {
    // The immersive flags need KitKat, so older versions get the legacy set; landscape also hides
    // the switch.
    getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getFullscreenFlagsImmersive() : getFullscreenFlagsLegacy());
    var actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    playOnOpenSwitch.setVisibility(View.GONE);
  }
  
  private void initYoutubeView() {
    // A fragment found by tag is reused as it is. Only a newly added one is initialized with the
    // app's API key, with this activity as its listener.
    if (youTubeFragment != null) return;
    var fragmentManager = getFragmentManager();
    var fragmentTag = YouTubePlayerFragment.class.getSimpleName();
    youTubeFragment = (YouTubePlayerFragment) fragmentManager.findFragmentByTag(fragmentTag);
    if (youTubeFragment == null) {
      youTubeFragment = YouTubePlayerFragment.newInstance();
      fragmentManager.beginTransaction().add(R.id.youtube_view, youTubeFragment, fragmentTag).commit();
      youTubeFragment.initialize(UI.app(this).apiKey(), this);
    }
  }
  
  private void setupPlayButton(LinearLayout frame, Uri landlinkUri, Uri deeplinkUri, String source) {
    // Icons are 256 pixels square on high-density screens and 128 otherwise, and the icon file
    // name is the source name ending in "@2x.png" or ".png" to match.
    final var size = UI.isDensityHigh() ? 256 : 128;
    final var button = createButton(size, size);
    var iconUrl = "https://media.example/icons/" + source + (UI.isDensityHigh() ? "@2x.png" : ".png");

    // Glide delivers the bitmap at size by size, and it replaces the button's transparent
    // background.
    SimpleTarget<Bitmap> target = new SimpleTarget<>(size, size) {
      @Override
      public void onLoadCleared(Drawable placeholder) {
      }
      @Override
      public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
        var drawable = new BitmapDrawable(button.getResources(), resource);
        button.setBackground(drawable);
      }
    };
    Glide.with(getApplicationContext()).asBitmap().load(iconUrl).into(target);
    button.setOnClickListener(view -> {
      boolean played = false;
      // The deeplink is tried first. If no app handles it, only the one special scheme counts as
      // handled, by opening the store listing for its app, or the web store page when no market
      // app exists. Every other case falls back to the landing link.
      if (deeplinkUri != null) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, deeplinkUri));
          played = true;
        } catch (ActivityNotFoundException e) {
          if (deeplinkUri.toString().startsWith("spbtvru://")) {
            var myServicePackageName = "com.spbtv.rosing";
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myServicePackageName)));
            } catch (ActivityNotFoundException e2) {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myServicePackageName)));
            }
            played = true;
          }
        }
      }
      if (!played) {
        startActivity(new Intent(Intent.ACTION_VIEW, landlinkUri));
      }
      // Logged on every click, whichever link opened, under a name built from type and
      // C.name(source), with memId as the value.
      Analytics.logEvent("watch_phone_" + type + "_" + C.name(source), memId);
    });
    frame.addView(button);
  }

  private boolean complained = false;

  /**
   * complained is shared by all buttons made here, so only the first click sends a "complain" call
   * for memId before leaving the screen.
   */
  private void setupButton(LinearLayout frame, String action, final String message, int buttonText) {
    Button button = createButton(0, 0);
    button.setText(buttonText);
    button.setOnClickListener(view -> {
      if (complained) return;
      complained = true;
      Function.call("complain").p("subject", memId).p("type", "uML2K8s1R5K5TTZswelsXQ").p("action", action).p("message", message)
              .http();
      onBackPressed();
    });
    frame.addView(button);
  }

  /**
   * A size of 0 sets no minimum; padding and margins are in pixels and text size in sp.
   */
  private Button createButton(int w, int h) {
    var button = new Button(this);
    button.setAllCaps(false);
    button.setSingleLine();
    button.setMaxLines(1);
    button.setPadding(25, 0, 25, 15);
    button.setMinWidth(w);
    button.setMinimumWidth(w);
    button.setMinHeight(h);
    button.setMinimumHeight(h);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setTextColor(Color.GRAY);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(25, 25, 25, 25);
    button.setLayoutParams(params);
    return button;
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
    // A restored player keeps its state, so the listener, style and video are only set on a fresh
    // one.
    if (!wasRestored) {
      player.setPlayerStateChangeListener(stateChangeListener);
      if (fullScreen) {
        player.setFullscreenControlFlags(player.getFullscreenControlFlags() | YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
      }
      if (videoId != null) {
        // Full control shows the standard player controls, while the chromeless style shows none.
        if (fullControl) {
          player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        } else {
          player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        }
        player.setFullscreen(fullScreen);
        if (videoId != null) {
          player.loadVideo(videoId);
          // Logged under memId, or under the video id when no memId was given.
          Analytics.logEvent("watch_youtube_embedded", memId == null ? videoId : memId);
        }
      }
    }
  }

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
    // Recoverable errors get the library's dialog with RECOVERY_REQUEST; any other error is shown
    // as a toast of the result's text.
    if (errorReason.isUserRecoverableError()) {
      errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
    } else {
      String error = errorReason.toString();
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
  }

  private int getFullscreenFlagsLegacy() {
    return 0
        // Hide the nav bar and status bar.
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        // Resize the view in response to bars being shown or hidden temporarily.
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.INVISIBLE;
  }

  private int getFullscreenFlagsImmersive() {
    // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again on their
    // own.
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
  }
}

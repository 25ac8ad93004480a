// Stand-in for the YouTube Android Player API (not served here): a player host that shows the video id and its play state.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * initialize() reports SUCCESS with a player (DEVELOPER_KEY_INVALID for an empty key) on the main
 * thread. The player plays nothing: it shows the loaded video id, its state and style.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView screen;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Player player;

    public YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        main.post(() -> {
            if (developerKey == null || developerKey.isEmpty()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                return;
            }
            boolean restored = player != null;
            if (player == null) player = new Player();
            player.show();
            listener.onInitializationSuccess(this, player, restored);
        });
    }

    /** The stand-in player; the state shown is "idle", "loading", "playing" or "ended". */
    final class Player implements YouTubePlayer {
        String videoId;
        String state = "idle";
        PlayerStyle style = PlayerStyle.DEFAULT;
        boolean fullscreen = false;
        int flags = FULLSCREEN_FLAG_CONTROL_ORIENTATION | FULLSCREEN_FLAG_CONTROL_SYSTEM_UI;
        PlayerStateChangeListener listener;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            state = "loading";
            show();
            if (listener != null) listener.onLoading();
            // The video never ends: onVideoEnded and onAdStarted are never called here, where the
            // real player reports them.
            main.post(() -> {
                if (listener != null) listener.onLoaded(videoId);
                state = "playing";
                show();
                if (listener != null) listener.onVideoStarted();
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
            show();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public int getFullscreenControlFlags() {
            return flags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            this.flags = flags;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        void show() {
            screen.setText("YouTube " + (videoId == null ? "" : videoId) + "\n" + state
                    + (style == PlayerStyle.DEFAULT ? "" : " (" + style.name().toLowerCase() + ")"));
        }
    }
}

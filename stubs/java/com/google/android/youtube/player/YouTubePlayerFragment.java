// Stand-in for the YouTube Android Player API (not served here): a framework fragment holding one YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** initialize() may come before the view exists: it is passed on once the view is made. */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayerView view;
    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        if (view != null) view.initialize(developerKey, new Relay(listener));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new YouTubePlayerView(getActivity());
        if (listener != null) view.initialize(developerKey, new Relay(listener));
        return view;
    }

    @Override
    public void onDestroyView() {
        view = null;
        super.onDestroyView();
    }

    /** Reports this fragment, not its view, as the provider. */
    private final class Relay implements YouTubePlayer.OnInitializedListener {
        private final YouTubePlayer.OnInitializedListener to;

        Relay(YouTubePlayer.OnInitializedListener to) {
            this.to = to;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            to.onInitializationSuccess(YouTubePlayerFragment.this, player, wasRestored);
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            to.onInitializationFailure(YouTubePlayerFragment.this, result);
        }
    }
}

/*
 * Plays video full screen from what the launching Intent carries. onCreate hides the status and
 * navigation bars, creates one SimpleExoPlayer and attaches it to the layout's PlayerView. It then
 * queues the stream URL first and the playlist URLs after it, in list order, and starts playback
 * once the player is prepared. onDestroy releases that player.
 */
package de.pelrivo.webapp.library.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ExoPlayerControlViewBinding;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Plays a video full screen: the "streamURL" extra first, then the items of the "playlist" extra;
 * "title" and "subtitle" name it. The fullscreen button closes it.
 */
public class FullscreenVideoPlayerActivity extends AppCompatActivity {
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video_player);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setTitle(getIntent().getStringExtra("title"));

        player = new SimpleExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.video_player_view);
        playerView.setPlayer(player);
        // The fullscreen button sits in the player's control view, so the binding is attached to
        // the parent of all_controls_layout, which is the root of that control layout.
        ExoPlayerControlViewBinding controls = ExoPlayerControlViewBinding.bind((View) playerView.findViewById(R.id.all_controls_layout).getParent());
        controls.exoFullscreen.setOnClickListener(v -> finish());

        String streamUrl = getIntent().getStringExtra("streamURL");
        // Null or empty URLs are skipped, so an Intent with neither extra leaves the player with
        // no items.
        if (StringUtils.isNotEmpty(streamUrl)) {
            player.addMediaItem(MediaItem.fromUri(streamUrl));
        }
        List<?> playlist = (List<?>) getIntent().getSerializableExtra("playlist");
        if (playlist != null) {
            for (Object item : playlist) {
                // Elements that are not PlaylistMediaItem, or whose url is empty, are skipped. For
                // example, a list holding one item with a url and one with an empty url queues one
                // entry after the stream.
                if (item instanceof PlaylistMediaItem && StringUtils.isNotEmpty(((PlaylistMediaItem) item).url)) {
                    player.addMediaItem(MediaItem.fromUri(((PlaylistMediaItem) item).url));
                }
            }
        }
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // The player is created in onCreate, so this call relies on onCreate having run.
        player.release();
        super.onDestroy();
    }
}

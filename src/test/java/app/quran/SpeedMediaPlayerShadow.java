package app.quran;

import android.media.*;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's MediaPlayer has no playback params (its native getter gives null): keep them as a device would. */
@Implements(MediaPlayer.class)
public class SpeedMediaPlayerShadow extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}

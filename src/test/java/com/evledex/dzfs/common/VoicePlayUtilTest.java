/*
 * Runs VoicePlayUtil on Robolectric's main looper with a fake 600 ms sound and checks three
 * things. Plays happen up to the set limit, each one 3 s after the last ended. Ringer mode and
 * music volume are raised while playing. destroy puts both back. A play is counted by the "pause"
 * broadcast that each play sends first, and virtual time is moved on with the paused looper.
 */
package com.evledex.dzfs.common;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayUtilTest {

    /** Each play() first asks other players to pause: one "pause" broadcast a play. */
    private static int plays(Application app) {
        // Counts every "pause" command broadcast since the application started, so the total only
        // ever grows within a test.
        int n = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("pause".equals(intent.getStringExtra("command"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void playsLimitTimesThreeSecondsApartThenDestroyRestoresAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Silent ringer and zero music volume are the values destroy is expected to restore at the
        // end.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The placeholder sound lasts 600 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Duration 600 ms and preparation delay 0 mean the player reaches completion exactly
            // 600 ms after it starts.
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(600, 0);
            }
        });
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        VoicePlayUtil player = VoicePlayUtil.init(app);
        // With a limit of 2, the 30 s wait below must not bring a third play.
        player.setPlayLimit(2);
        player.prepare();
        // Running the queued main-looper tasks lets prepare's first play start.
        looper.idle();
        assertEquals(1, plays(app));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Playing sets the music stream to 65 % of its maximum, cut to an int; for a maximum of 15
        // that is 9.
        assertEquals((int) (max * 0.65f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 600 ms of sound plus 2990 ms is 10 ms short of 3 s after the end, so there is still only
        // one play.
        looper.idleFor(Duration.ofMillis(600 + 2990));
        assertEquals(1, plays(app));
        // 20 ms more reaches 3610 ms, past the 3600 ms mark, and the second play has begun.
        looper.idleFor(Duration.ofMillis(20));
        assertEquals(2, plays(app));
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(2, plays(app));

        // destroy restores the ringer mode and the volume that were set before init.
        player.destroy();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

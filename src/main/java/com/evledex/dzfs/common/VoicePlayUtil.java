/*
 * Plays the bundled asset "voice.mp3" through one shared MediaPlayer, repeating it with a 3-second
 * gap either forever or a set number of times. prepare() opens the asset, saves the current ringer
 * mode and music volume, and starts async preparation; the prepared listener then calls play().
 * Each completion posts PlayRunnable after 3000 ms, and PlayRunnable replays or stops by comparing
 * playCount with playLimit. destroy() cancels pending replays, restores the saved ringer mode and
 * volume, releases the player and the asset descriptor, and clears the singleton so the next
 * init() builds a new one.
 */
package com.evledex.dzfs.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class VoicePlayUtil {

    private AssetFileDescriptor fileDescriptor;
    /**
     * Shared instance created by init() and cleared by destroy().
     */
    private static VoicePlayUtil voicePlayUtil = null;
    private MediaPlayer mediaPlayer;
    /**
     * -2 means no ringer mode has been saved yet, and volume -1 means no volume was saved;
     * destroy() restores only values that differ from these.
     */
    private int mode = -2;
    private int volume = -1;
    private AudioManager audioManager;
    private AssetManager assetManager;
    private Context context;
    /**
     * Sentinel stored in playLimit to mean repeat without limit.
     */
    private static int PLAY_LOOP = -1;

    private Handler playHandler = new Handler();
    private int playLimit = PLAY_LOOP; //<=0时为循环
    // 播放次数记录，目前支持playLimit<Integer.MAX_VALUE
    private int playCount = 0;

    private VoicePlayUtil(Context context) {
        this.context = context;
        assetManager = context.getAssets();
        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the shared instance, building it from the application context on first use; the
     * context passed on later calls is ignored until destroy() clears the instance.
     */
    public static VoicePlayUtil init(Context context) {
        synchronized (VoicePlayUtil.class) {
            if (voicePlayUtil == null)
                voicePlayUtil = new VoicePlayUtil(context.getApplicationContext());
        }
        return voicePlayUtil;
    }

    /**
     * 设置播放次数
     *
     * @param limit
     */
    public void setPlayLimit(int limit) {
        // Zero and negative limits both map to PLAY_LOOP, so setPlayLimit(0) and setPlayLimit(-5)
        // each mean endless repetition.
        if (limit <= 0)
            playLimit = PLAY_LOOP;
        else
            playLimit = limit;
    }


    //释放静音资源，播放资源
    public void destroy() {
        synchronized (VoicePlayUtil.class) {
            // Cancels a pending delayed replay so it cannot call play() after the player has been
            // released below.
            playHandler.removeCallbacks(PlayRunnable);
            // Puts back the ringer mode and volume that prepare() saved before play() overrode
            // them.
            if (mode != -2) {
                audioManager.setRingerMode(mode);
            }
            if (volume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }

            if (mediaPlayer != null) {
                try {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        // not prepared yet: nothing to stop, and the player is still released
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                    fileDescriptor = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Clearing the singleton makes the next init() construct a fresh instance with a new
            // MediaPlayer.
            if (voicePlayUtil != null) {
                voicePlayUtil = null;
            }
        }
    }


    //准备播放
    public void prepare() throws IOException {
        synchronized (VoicePlayUtil.this) {
            // A descriptor left by an earlier prepare() means the player already has a data
            // source, so it is replaced with a new idle MediaPlayer before the asset is opened
            // again.
            if (fileDescriptor != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                fileDescriptor.close();
                fileDescriptor = null;
            }
            if (fileDescriptor == null) {
                fileDescriptor = assetManager.openFd("voice.mp3");
            }
        }
        // The asset descriptor points into the packaged file, so the offset and length limit
        // playback to the asset's own bytes.
        mediaPlayer.setDataSource(
                fileDescriptor.getFileDescriptor(),
                fileDescriptor.getStartOffset(),
                fileDescriptor.getLength());


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                play();
            }
        });
        // Completion only schedules PlayRunnable, so the repeat-limit check happens there rather
        // than here.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                //实现3秒循环播放
                playHandler.postDelayed(PlayRunnable, 3000);
            }
        });
        // Saved here, before prepareAsync(), because play() from the prepared callback forces the
        // ringer mode and volume to new values.
        mode = audioManager.getRingerMode();
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
    }


    //播放
    public void play() {
        // Each actual start re-sends the pause broadcasts and re-applies the ringer mode and
        // volume; a call while already playing does nothing.
        if (!mediaPlayer.isPlaying()) {
            sendPauseBroadcast();
            setupAudioManager();
            mediaPlayer.start();
        }
    }

    //停止播放
    public void stopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        //清除任务
        playHandler.removeCallbacks(PlayRunnable);
    }

    /**
     * Unlike stopPlay(), pause() also resets playCount, so a later series is counted from zero
     * again.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        //清除任务
        playCount = 0;
        playHandler.removeCallbacks(PlayRunnable);
    }

    //延迟3秒再播放
    Runnable PlayRunnable = new Runnable() {
        public void run() {
            // With playLimit 3: the prepared callback plays once, then runs see playCount 1 and 2
            // and replay, and at 3 no replay is posted, giving three plays in total.
            if (playLimit == PLAY_LOOP) {
                play();
            } else {
                playCount++;
                if (playCount < playLimit) {
                    if (playCount > Integer.MAX_VALUE - 1) {
                        playCount = 0;
                    }
                    play();
                } else {
                    playHandler.removeCallbacks(PlayRunnable);
                }
            }
        }
    };

    private void setupAudioManager() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream is set to 65% of its maximum, truncated: a maximum of 15 gives (int)
        // 9.75 = 9.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.65f), 0); // tune your prefered level
    }

    /**
     * Sends three broadcasts on the music-service command action, carrying the commands "pause",
     * "stop" and "togglepause" in that order.
     */
    private void sendPauseBroadcast() {
        Intent intentpause = new Intent();
        intentpause.setAction("com.android.music.musicservicecommand");
        intentpause.putExtra("command", "pause");
        context.sendBroadcast(intentpause);
        Intent intentstop = new Intent();
        intentstop.setAction("com.android.music.musicservicecommand");
        intentstop.putExtra("command", "stop");
        context.sendBroadcast(intentstop);
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "togglepause");
        context.sendBroadcast(i);
    }
}

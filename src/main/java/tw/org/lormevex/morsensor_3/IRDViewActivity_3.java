/*
 * Turns a two-byte sensor value into notes on a fourteen-key on-screen keyboard, with optional
 * looping music, rhythm and chord accompaniment. DisplayDistanceData stores the latest value in
 * the static Voltage. A Timer task fires every 830 ms and posts a message to a main-thread
 * Handler, which runs updateKey to place Voltage in one of fourteen bands, light that key, play
 * its note and, in chord mode, switch the chord. Buttons prepare looping players through
 * setLoopPlay, which leaves each one pending in mpTemp until the next tick starts it, so
 * accompaniment begins on a tick. A second Handler loop refreshes the battery display once per
 * second, and onCreate must set the activity reference and create the four players before the
 * first tick is handled.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;

public class IRDViewActivity_3 extends ActivityForExtend {
    /**
     * Set to this instance in onCreate. The static helpers use it as the Context for
     * MediaPlayer.create and for drawable lookups.
     */
    public static Activity mIRDViewActivity_3;
    private static final String TAG = "IRDViewActivity_3";
    /**
     * Looping accompaniment players. playBackground, playRhythm or playChord replaces each with a
     * fresh MediaPlayer, and each starts as an empty player created in onCreate.
     */
    static MediaPlayer mpBackground;
    static MediaPlayer mpRhythm;
    static MediaPlayer mpChord;
    /**
     * Side-panel on/off states toggled by btn_panel. Only chord is read elsewhere: setChordisPlay
     * uses it to decide whether key changes switch chords.
     */
    static boolean music = false;
    static boolean rhythm = false;
    static boolean chord = false;

    /**
     * Player for the single note of the current key. updateKey releases it and creates a new,
     * non-looping one on every tick that is in range.
     */
    static MediaPlayer mpScale;
    /**
     * The most recent player prepared by setLoopPlay and not yet started by a tick. The handler or
     * playChord starts it while isStartPlay is set.
     */
    static MediaPlayer mpTemp;
    /**
     * Drives playTask and is cancelled in onDestroy.
     */
    Timer timer;
    /**
     * DisplayDistanceData recomputes Data from Voltage only while this is false; it starts true.
     */
    static boolean sensor1 = true;
    /**
     * Derived from Voltage and shown in the log lines of updateKey; see the formulas there and in
     * DisplayDistanceData.
     */
    static float Data;

    /**
     * Views are held in static fields so the static updateKey, invisible_key and setChordisPlay
     * can reach them; initUI fills them in.
     */
    static TextView tv_bettery;
    static ImageView img_bettery;
    static ImageView img_Charging;
    static LinearLayout liner_main;
    static ImageButton imgB_music;
    static ImageButton imgB_rhythm;
    static ImageButton imgB_chord;
    static Button btn_music_1;
    static Button btn_music_2;
    static Button btn_music_3;
    static Button btn_music_4;
    static Button btn_music_5;
    static Button btn_rhythm_basic;
    static Button btn_rhythm_waltz;
    static Button btn_rhythm_chacha;
    static Button btn_rhythm_mambo;
    static Button btn_chord_1;
    static Button btn_chord_2;
    static Button btn_chord_3;
    static Button btn_chord_4;
    static Button btn_chord_5;
    static Button btn_chord_6;
    static Button btn_chord_7;
    /**
     * img_music, img_rhythm and img_chord show each side button's on or off icon, while the views
     * ending in 2 show the panel artwork for the chosen track, rhythm or chord.
     */
    static ImageView img_music;
    static ImageView img_music2;
    static ImageView img_tempo;
    static ImageView img_tempo2;
    static ImageView img_rhythm;
    static ImageView img_rhythm2;
    static ImageView img_chord;
    static ImageView img_chord2;
    /**
     * Highlight overlays for the fourteen keys, from img_key01 for the highest Voltage band down
     * to img_key14 for the lowest. invisible_key hides all of them and updateKey shows one.
     */
    static ImageView img_key01;
    static ImageView img_key02;
    static ImageView img_key03;
    static ImageView img_key04;
    static ImageView img_key05;
    static ImageView img_key06;
    static ImageView img_key07;
    static ImageView img_key08;
    static ImageView img_key09;
    static ImageView img_key10;
    static ImageView img_key11;
    static ImageView img_key12;
    static ImageView img_key13;
    static ImageView img_key14;

    /* chord init */
    static boolean[] chordIsPlay = new boolean[7];

    static boolean startPlay = false;
    /**
     * Message code posted by playTask and handled by handler.
     */
    private final int keyPlayUI = 1;
    /**
     * setLoopPlay sets this when a looping player waits in mpTemp, and handler clears it after the
     * next tick starts that player.
     */
    private static boolean isStartPlay = false;
    /**
     * Incremented once per packet in DisplayDistanceData.
     */
    static int count = 0;
    /**
     * Latest sensor value from DisplayDistanceData, read by updateKey on each tick. It is a float
     * although it is assigned from an int.
     */
    static float Voltage = 0.0f;
    /**
     * Last result of mp.isPlaying() inside checkMediaPlayerisPlayer.
     */
    static boolean isPlaying = false;
    FrameLayout Frame_power;

    /**
     * Handles the side toggles and the music and rhythm track buttons. The chord buttons are
     * registered too but match no case, so a click on them does nothing, and chords follow the key
     * through setChordisPlay.
     */
    View.OnClickListener btn_panel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                //侧邊按鈕
                case R.id.imgB_music:
                    // Switching a side button on only lights its icon. Nothing plays until a track
                    // button is chosen or, for chords, the key changes.
                    if (music == false) {
                        music = true;
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    } else {
                        // Switching off stops and releases the player if it is playing, then
                        // restores the blank panel. An idle player is left as it is and is
                        // released the next time it is replaced.
                        music = false;
                        checkMediaPlayerisPlayer(mpBackground);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_music);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_panel);
                    }
                    break;
                case R.id.imgB_rhythm:
                    if (rhythm == false) {
                        rhythm = true;
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rhon);
                    } else {
                        rhythm = false;
                        checkMediaPlayerisPlayer(mpRhythm);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rh);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_panel);
                    }
                    break;
                case R.id.imgB_chord:
                    if (chord == false) {
                        chord = true;
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord, R.drawable.irds_chordon);
                    } else {
                        chord = false;
                        checkMediaPlayerisPlayer(mpChord);
                        // Clearing the flags means the first key change after chord mode returns
                        // plays a chord, even if it matches the last one.
                        Arrays.fill(chordIsPlay, false);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord, R.drawable.irds_chord);
                        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_panel);
                    }
                    break;


                //音樂演奏
                case R.id.btn_music_1:
                    // Choosing a track also turns music on, whatever its previous state, and
                    // prepares the track to start on the next tick.
                    music = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_01);
                    playBackgroundMusic(R.id.btn_music_1);
                    break;
                case R.id.btn_music_2:
                    music = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_02);
                    playBackgroundMusic(R.id.btn_music_2);
                    break;
                case R.id.btn_music_3:
                    music = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_03);
                    playBackgroundMusic(R.id.btn_music_3);
                    break;
                case R.id.btn_music_4:
                    music = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_04);
                    playBackgroundMusic(R.id.btn_music_4);
                    break;
                case R.id.btn_music_5:
                    music = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_musicon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_05);
                    playBackgroundMusic(R.id.btn_music_5);
                    break;


                //節奏伴奏
                case R.id.btn_rhythm_basic:
                    // As with the music tracks, the rhythm starts looping on the next timer tick,
                    // not on the click.
                    rhythm = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rhon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_01);
                    playBackgroundMusic(R.id.btn_rhythm_basic);
                    break;
                case R.id.btn_rhythm_waltz:
                    rhythm = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rhon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_02);
                    playBackgroundMusic(R.id.btn_rhythm_waltz);
                    break;
                case R.id.btn_rhythm_chacha:
                    rhythm = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rhon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_03);
                    playBackgroundMusic(R.id.btn_rhythm_chacha);
                    break;
                case R.id.btn_rhythm_mambo:
                    rhythm = true;
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rhon);
                    DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_04);
                    playBackgroundMusic(R.id.btn_rhythm_mambo);
                    break;


            }
        }
    };

    /**
     * Main-thread handler that runs the battery refresh loop.
     */
    Handler mHandler = new Handler();

    /**
     * Shows or hides the charging icon and updates the battery text and bar. It then reschedules
     * itself every second until onDestroy removes it.
     */
    final Runnable IRDDisplayBettery = new Runnable() {
        @Override
        public void run() {
            if (DataTransform.PowerChargingStatus) {//充電中動畫
                img_Charging.setVisibility(View.VISIBLE);
            } else {
                img_Charging.setVisibility(View.INVISIBLE);
            }

            tv_bettery.setText((int) DataTransform.PowerPercentage + " %");
            ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
            // The bar width scales with the percentage. At 80 percent it is 80 × 0.95 = 76 divided
            // by DisplayScreen.time, truncated to an int.
            params.width = (int) ((DataTransform.PowerPercentage * 0.95) / DisplayScreen.time);
            img_bettery.setLayoutParams(params);
            mHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Parses a sensor packet: bytes 2 and 3 form a 16-bit big-endian value, stored in Voltage for
     * the next tick. The buffer must hold at least four bytes.
     */
    public static void DisplayDistanceData(byte[] buffer) {
        int unsigned = 0xff;
        // The shift sign-extends the high byte, while the low byte is masked to 0..255. For 0x08
        // and 0xD6 this gives 2048 + 214 = 2262, the top band in updateKey.
        int tempD = buffer[2] << 8;
        tempD = tempD | (unsigned & buffer[3]);
        Voltage = tempD;

        count++;

        if (!sensor1) {
            // A Voltage of 640 gives 640 / 6.4 × 2.54 = 254.
            Data = (Voltage / (float) 6.4) * (float) 2.54;
        }
    }

    /**
     * Runs on the main thread once per tick. It replaces the note player, lights the key whose
     * band holds Voltage, switches the chord if chord mode is on and plays the note. Bands are
     * checked from the highest threshold down and the first match wins. For example, 1000 is below
     * 1018 but at least 954, giving key 8 and chord index 0.
     */
    private static void updateKey() {

        // The old scale player is stopped and released if it plays, and released if idle; one that
        // throws on isPlaying was released before. The reference is replaced below.
        if (!checkMediaPlayerisPlayer(mpScale)) {
            mpScale.release();
        }

        // All keys are hidden first so at most one stays lit; below 704 none does.
        invisible_key();

        // Fourteen bands, each threshold lower than the one before. The first seven and the next
        // seven map to the same chord indexes 0 to 6.
        if (Voltage >= 2262) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_40_c);
            img_key01.setVisibility(View.VISIBLE);
            // setChordisPlay does nothing unless chord mode is on, and it does not restart a chord
            // that is already playing, so staying within one band keeps the chord going.
            setChordisPlay(0);

        } else if (Voltage >= 1854) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_42_d);
            img_key02.setVisibility(View.VISIBLE);
            setChordisPlay(1);

        } else if (Voltage >= 1561) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_44_e);
            img_key03.setVisibility(View.VISIBLE);
            setChordisPlay(2);

        } else if (Voltage >= 1358) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_45_f);
            img_key04.setVisibility(View.VISIBLE);
            setChordisPlay(3);

        } else if (Voltage >= 1224) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_47_g);
            img_key05.setVisibility(View.VISIBLE);
            // Only this band rewrites Data. A Voltage of 1271 gives 17.5 - (261 / 87) × 2.5 = 17.5
            // - 7.5 = 10.
            Data = (float) 17.5 - ((Voltage - 1010) / (float) 87) * (float) 2.5;
            setChordisPlay(4);

        } else if (Voltage >= 1110) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_49_a);
            img_key06.setVisibility(View.VISIBLE);
            setChordisPlay(5);

        } else if (Voltage >= 1018) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_51_b);
            img_key07.setVisibility(View.VISIBLE);
            setChordisPlay(6);

        } else if (Voltage >= 954) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_52_c);
            img_key08.setVisibility(View.VISIBLE);
            setChordisPlay(0);

        } else if (Voltage >= 903) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_54_d);
            img_key09.setVisibility(View.VISIBLE);
            setChordisPlay(1);

        } else if (Voltage >= 843) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_56_e);
            img_key10.setVisibility(View.VISIBLE);
            setChordisPlay(2);

        } else if (Voltage >= 800) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_57_f);
            img_key11.setVisibility(View.VISIBLE);
            setChordisPlay(3);

        } else if (Voltage >= 768) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_59_g);
            img_key12.setVisibility(View.VISIBLE);
            setChordisPlay(4);

        } else if (Voltage >= 736) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_61_a);
            img_key13.setVisibility(View.VISIBLE);
            setChordisPlay(5);

        } else if (Voltage >= 704) {
            mpScale = MediaPlayer.create(mIRDViewActivity_3, R.raw.scale_63_b);
            img_key14.setVisibility(View.VISIBLE);
            setChordisPlay(6);

        } else {
            // Below the lowest band the chord is stopped if playing, the chord flags are cleared
            // and the chord panel is reset. Returning to any band then plays its chord again.
            checkMediaPlayerisPlayer(mpChord);
            Arrays.fill(chordIsPlay, false);
            DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_panel);//歸標準
            Log.e(TAG, "Voltage:" + Voltage + " Data:" + Data);

            // Returns without playing a note; mpScale still refers to the player released above.
            return;
        }
        Log.e(TAG, "Voltage:" + Voltage + " Data:" + Data);
        // A new note starts on every in-range tick, even when the key is unchanged, because the
        // player was just recreated. MediaPlayer.create returns an already prepared player, so
        // start needs no prepare call.
        mpScale.start();
    }

    /**
     * Hides every key overlay; updateKey calls it at the start of each tick.
     */
    private static void invisible_key() {
        img_key01.setVisibility(View.INVISIBLE);
        img_key02.setVisibility(View.INVISIBLE);
        img_key03.setVisibility(View.INVISIBLE);
        img_key04.setVisibility(View.INVISIBLE);
        img_key05.setVisibility(View.INVISIBLE);
        img_key06.setVisibility(View.INVISIBLE);
        img_key07.setVisibility(View.INVISIBLE);
        img_key08.setVisibility(View.INVISIBLE);
        img_key09.setVisibility(View.INVISIBLE);
        img_key10.setVisibility(View.INVISIBLE);
        img_key11.setVisibility(View.INVISIBLE);
        img_key12.setVisibility(View.INVISIBLE);
        img_key13.setVisibility(View.INVISIBLE);
        img_key14.setVisibility(View.INVISIBLE);

    }


    /**
     * Maps a button id to its sound and hands that sound to playBackground, playRhythm or
     * playChord. It is called from clicks, and from setChordisPlay with chord ids; ids with no
     * case only fall through.
     */
    private static void playBackgroundMusic(int id) {
        try {
            switch (id) {
                case R.id.btn_music_1:
                    playBackground(R.raw.walk_in_the_park);
                    Log.d(TAG, "btn_music01");
                    break;
                case R.id.btn_music_2:
                    Log.d(TAG, "btn_music02");
                    break;
                case R.id.btn_music_3:
                    Log.d(TAG, "btn_music03");
                    break;
                case R.id.btn_music_4:
                    Log.d(TAG, "btn_music04");
                    break;
                case R.id.btn_music_5:
                    Log.d(TAG, "btn_music05");
                    break;

                case R.id.btn_rhythm_basic:
                    playRhythm(R.raw.rhythm_34);
                    Log.d(TAG, "btn_rhythm_basic");
                    break;
                case R.id.btn_rhythm_waltz:
                    playRhythm(R.raw.rhythm_34_darcy);
                    Log.d(TAG, "btn_rhythm_waltz");
                    break;
                case R.id.btn_rhythm_chacha:
                    playRhythm(R.raw.rhythm_44);
                    Log.d(TAG, "btn_rhythm_chacha");
                    break;
                case R.id.btn_rhythm_mambo:
                    playRhythm(R.raw.rhythm_44_2);
                    Log.d(TAG, "btn_rhythm_mambo");
                    break;

                case R.id.btn_chord_1:
                    playChord(R.raw.chord_1_ceg);
                    Log.d(TAG, "btn_chord_C");
                    break;
                case R.id.btn_chord_2:
                    playChord(R.raw.chord_2_dfa);
                    Log.d(TAG, "btn_chord_Dm");
                    break;
                case R.id.btn_chord_3:
                    playChord(R.raw.chord_3_egb);
                    Log.d(TAG, "btn_chord_Em");
                    break;
                case R.id.btn_chord_4:
                    playChord(R.raw.chord_4_fac);
                    Log.d(TAG, "btn_chord_F");
                    break;
                case R.id.btn_chord_5:
                    playChord(R.raw.chord_5_gbd);
                    Log.d(TAG, "btn_chord_G");
                    break;
                case R.id.btn_chord_6:
                    playChord(R.raw.chord_6_ace);
                    Log.d(TAG, "btn_chord_Am");
                    break;
                case R.id.btn_chord_7:
                    playChord(R.raw.chord_7_bdf);
                    Log.d(TAG, "btn_chord_Bm");
                    break;
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // ignored without logging
        } catch (Exception e) {
            // IllegalArgumentException and IllegalStateException from the player calls are dropped
            // above, and any other exception is only logged. In every case the click or tick
            // carries on.
            Log.e(TAG, "playBackgroundMusic:" + e.toString());
        }
    }

    /**
     * Replaces the music player with a looping one for the given raw resource, left pending in
     * mpTemp for the next tick.
     */
    private static void playBackground(int Music) {
        if (!checkMediaPlayerisPlayer(mpBackground)) {
            mpBackground.release();
        }

        // The old player is released by now, and the create call replaces it.
        mpBackground = MediaPlayer.create(mIRDViewActivity_3, Music);
        setLoopPlay(mpBackground);
    }

    /**
     * The same replacement as playBackground, for the rhythm player.
     */
    private static void playRhythm(int Rhythm) {
        if (!checkMediaPlayerisPlayer(mpRhythm)) {
            mpRhythm.release();
        }

        mpRhythm = MediaPlayer.create(mIRDViewActivity_3, Rhythm);
        setLoopPlay(mpRhythm);
    }

    /**
     * Replaces the chord player. Unlike the others it is called inside updateKey during a tick, so
     * it may start the pending player itself before taking over mpTemp.
     */
    private static void playChord(int Chord) {
        if (!checkMediaPlayerisPlayer(mpChord)) {
            mpChord.release();
        }

        mpChord = MediaPlayer.create(mIRDViewActivity_3, Chord);
        // A chord comes with a key change on a tick, so the music or rhythm chosen since the last
        // tick is started here rather than dropped from mpTemp.
        if (isStartPlay) mpTemp.start();
        setLoopPlay(mpChord);
    }


    /**
     * Prepares a player to start on the next tick: it turns looping on, rewinds and records the
     * player as pending. Only one player can be pending, so a second call before a tick overwrites
     * mpTemp.
     */
    private static void setLoopPlay(MediaPlayer mp) {
        mp.setLooping(true);
        mp.seekTo(0);
        isStartPlay = true;
        mpTemp = mp;
    }

    /**
     * Stops and releases a playing player and returns true. For an idle player it returns false
     * and leaves release to the caller. A player whose isPlaying throws IllegalStateException,
     * such as one already released, also counts as true, so callers skip a second release.
     */
    private static boolean checkMediaPlayerisPlayer(MediaPlayer mp) {
        try {
            isPlaying = mp.isPlaying();
            if (isPlaying) {
                mp.stop();
                mp.release();
                return isPlaying;
            }
            return isPlaying;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * In chord mode, switches to chord index key (0 to 6) unless it is already current, updating
     * the panel and playing its sound. Every path returns false, and the only caller, updateKey,
     * ignores the result.
     */
    private static boolean setChordisPlay(int key) {
        if (!chord) {
            return false;
        }
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord, R.drawable.irds_chordon);//按下圖示動畫

        // Staying on the same chord leaves its looping player running instead of restarting it
        // each tick.
        if (chordIsPlay[key]) {
            return false;
        }

        // After the switch below, exactly one flag is true, marking the current chord.
        for (int i = 0; i < chordIsPlay.length; i++) {
            chordIsPlay[i] = false;
        }

        switch (key) {
            case 0:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_01);
                playBackgroundMusic(R.id.btn_chord_1);
                chordIsPlay[0] = true;
                break;
            case 1:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_02);
                playBackgroundMusic(R.id.btn_chord_2);
                chordIsPlay[1] = true;
                break;
            case 2:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_03);
                playBackgroundMusic(R.id.btn_chord_3);
                chordIsPlay[2] = true;
                break;
            case 3:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_04);
                playBackgroundMusic(R.id.btn_chord_4);
                chordIsPlay[3] = true;
                break;
            case 4:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_05);
                playBackgroundMusic(R.id.btn_chord_5);
                chordIsPlay[4] = true;
                break;
            case 5:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_06);
                playBackgroundMusic(R.id.btn_chord_6);
                chordIsPlay[5] = true;
                break;
            case 6:
                DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_07);
                playBackgroundMusic(R.id.btn_chord_7);
                chordIsPlay[6] = true;
                break;
        }
        return false;
    }

    /**
     * Static entry point that lets other classes finish this screen. It does nothing before the
     * first onCreate has set the instance.
     */
    public static void closeActivity() {
        Log.e(TAG, "mIRDViewActivity_3.finish()");
        if (mIRDViewActivity_3 != null)
            mIRDViewActivity_3.finish(); // 關閉Activity
    }

    /**
     * Created on the main thread during construction, so each tick's message runs updateKey there,
     * after onCreate has set up the views and players. After updateKey it starts whatever is still
     * pending in mpTemp. That is the chord player when the tick switched chords, and otherwise a
     * music or rhythm player chosen by a click.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case keyPlayUI:
                    updateKey();
                    // Starting here, after updateKey, lines the accompaniment up with the note.
                    // Clearing the flag keeps later ticks from calling start on it again.
                    if (isStartPlay) mpTemp.start();
                    isStartPlay = false;
            }
        }
    };

    /**
     * Runs on the Timer's own thread, so it only posts keyPlayUI; handler touches the views and
     * players on the main thread.
     */
    private TimerTask playTask = new TimerTask() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = keyPlayUI;
            handler.sendMessage(msg);
        }
    };

    /**
     * Binds every view, sets the starting artwork and registers btn_panel on all buttons. It needs
     * mIRDViewActivity_3 already set, since the drawable calls pass it.
     */
    private void initUI() {

        Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
        // The battery frame is shown only when BLEControlActivity.power is set.
        if (BLEControlActivity.power) {
            Frame_power.setVisibility(View.VISIBLE);
        } else {
            Frame_power.setVisibility(View.GONE);
        }


        liner_main = (LinearLayout) findViewById(R.id.liner_main);
        DataTransform.setLinearLayout(mIRDViewActivity_3, liner_main, R.drawable.irds_main);

        tv_bettery = (TextView) findViewById(R.id.tv_bettery);
        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);

        imgB_music = (ImageButton) findViewById(R.id.imgB_music);
        imgB_rhythm = (ImageButton) findViewById(R.id.imgB_rhythm);
        imgB_chord = (ImageButton) findViewById(R.id.imgB_chord);
        imgB_music.setOnClickListener(btn_panel);
        imgB_rhythm.setOnClickListener(btn_panel);
        imgB_chord.setOnClickListener(btn_panel);

        img_music = (ImageView) findViewById(R.id.img_music);
        img_music2 = (ImageView) findViewById(R.id.img_music2);
        img_tempo = (ImageView) findViewById(R.id.img_tempo);
        img_tempo2 = (ImageView) findViewById(R.id.img_tempo2);
        img_rhythm = (ImageView) findViewById(R.id.img_rhythm);
        img_rhythm2 = (ImageView) findViewById(R.id.img_rhythm2);
        img_chord = (ImageView) findViewById(R.id.img_chord);
        img_chord2 = (ImageView) findViewById(R.id.img_chord2);

        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music, R.drawable.irds_music);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_music2, R.drawable.irds_music_panel);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_tempo, R.drawable.irds_tempoon);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_tempo2, R.drawable.irds_tempo_panel);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm, R.drawable.irds_rh);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_rhythm2, R.drawable.irds_rh_panel);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord, R.drawable.irds_chord);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_chord2, R.drawable.irds_chord_panel);

        img_key01 = (ImageView) findViewById(R.id.img_key01);
        img_key02 = (ImageView) findViewById(R.id.img_key02);
        img_key03 = (ImageView) findViewById(R.id.img_key03);
        img_key04 = (ImageView) findViewById(R.id.img_key04);
        img_key05 = (ImageView) findViewById(R.id.img_key05);
        img_key06 = (ImageView) findViewById(R.id.img_key06);
        img_key07 = (ImageView) findViewById(R.id.img_key07);
        img_key08 = (ImageView) findViewById(R.id.img_key08);
        img_key09 = (ImageView) findViewById(R.id.img_key09);
        img_key10 = (ImageView) findViewById(R.id.img_key10);
        img_key11 = (ImageView) findViewById(R.id.img_key11);
        img_key12 = (ImageView) findViewById(R.id.img_key12);
        img_key13 = (ImageView) findViewById(R.id.img_key13);
        img_key14 = (ImageView) findViewById(R.id.img_key14);

        // Each overlay gets its pressed-key image once here; after that, updateKey only toggles
        // visibility.
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key01, R.drawable.irds_keyboard_down_03);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key02, R.drawable.irds_keyboard_down_04);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key03, R.drawable.irds_keyboard_down_05);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key04, R.drawable.irds_keyboard_down_06);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key05, R.drawable.irds_keyboard_down_07);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key06, R.drawable.irds_keyboard_down_08);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key07, R.drawable.irds_keyboard_down_09);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key08, R.drawable.irds_keyboard_down_10);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key09, R.drawable.irds_keyboard_down_11);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key10, R.drawable.irds_keyboard_down_12);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key11, R.drawable.irds_keyboard_down_13);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key12, R.drawable.irds_keyboard_down_14);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key13, R.drawable.irds_keyboard_down_15);
        DataTransform.setImageViewDrawable(mIRDViewActivity_3, img_key14, R.drawable.irds_keyboard_down_16);


        btn_music_1 = (Button) findViewById(R.id.btn_music_1);
        btn_music_2 = (Button) findViewById(R.id.btn_music_2);
        btn_music_3 = (Button) findViewById(R.id.btn_music_3);
        btn_music_4 = (Button) findViewById(R.id.btn_music_4);
        btn_music_5 = (Button) findViewById(R.id.btn_music_5);
        btn_music_1.setOnClickListener(btn_panel);
        btn_music_2.setOnClickListener(btn_panel);
        btn_music_3.setOnClickListener(btn_panel);
        btn_music_4.setOnClickListener(btn_panel);
        btn_music_5.setOnClickListener(btn_panel);


        btn_rhythm_basic = (Button) findViewById(R.id.btn_rhythm_basic);
        btn_rhythm_waltz = (Button) findViewById(R.id.btn_rhythm_waltz);
        btn_rhythm_chacha = (Button) findViewById(R.id.btn_rhythm_chacha);
        btn_rhythm_mambo = (Button) findViewById(R.id.btn_rhythm_mambo);

        btn_rhythm_basic.setOnClickListener(btn_panel);
        btn_rhythm_waltz.setOnClickListener(btn_panel);
        btn_rhythm_chacha.setOnClickListener(btn_panel);
        btn_rhythm_mambo.setOnClickListener(btn_panel);


        btn_chord_1 = (Button) findViewById(R.id.btn_chord_1);
        btn_chord_2 = (Button) findViewById(R.id.btn_chord_2);
        btn_chord_3 = (Button) findViewById(R.id.btn_chord_3);
        btn_chord_4 = (Button) findViewById(R.id.btn_chord_4);
        btn_chord_5 = (Button) findViewById(R.id.btn_chord_5);
        btn_chord_6 = (Button) findViewById(R.id.btn_chord_6);
        btn_chord_7 = (Button) findViewById(R.id.btn_chord_7);

        btn_chord_1.setOnClickListener(btn_panel);
        btn_chord_2.setOnClickListener(btn_panel);
        btn_chord_3.setOnClickListener(btn_panel);
        btn_chord_4.setOnClickListener(btn_panel);
        btn_chord_5.setOnClickListener(btn_panel);
        btn_chord_6.setOnClickListener(btn_panel);
        btn_chord_7.setOnClickListener(btn_panel);


    }

    /**
     * Sets up a full-screen, always-on window and starts the 830 ms tick and the one-second
     * battery refresh. The tick is scheduled before initUI runs and before the players exist, but
     * its messages are handled on the main thread only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除標題
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//螢幕恆亮
        setContentView(R.layout.activity_ird_view_3);
        setActivityPosition(22);//記錄目前所在頁面的編號
        /**
         * 初始設定
         * */
        mIRDViewActivity_3 = IRDViewActivity_3.this;
        timer = new Timer();
        // The first tick fires at once, then one every 830 ms. This interval sets how often notes
        // replay and when pending accompaniment can start.
        timer.schedule(playTask, 0, 830);

        initUI();

        // Empty players give updateKey, the click handlers and onDestroy something to check and
        // release before any sound has been chosen.
        mpScale = new MediaPlayer();
        mpBackground = new MediaPlayer();//建立多媒體物件
        mpRhythm = new MediaPlayer();//建立多媒體物件
        mpChord = new MediaPlayer();//建立多媒體物件
        mpBackground.setLooping(true);
        mpRhythm.setLooping(true);
        mpChord.setLooping(true);

        //電池電量每秒更新
        mHandler.post(IRDDisplayBettery);


    }

    /**
     * Releases all four players, clears the chord flags and stops both periodic tasks. The other
     * static fields keep their values into the next instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each player is stopped and released if it is playing, and released if idle; one that
        // throws on isPlaying was released before.
        if (!checkMediaPlayerisPlayer(mpScale)) {
            mpScale.release();
        }

        if (!checkMediaPlayerisPlayer(mpBackground)) {
            mpBackground.release();
        }

        if (!checkMediaPlayerisPlayer(mpChord)) {
            mpChord.release();
        }

        if (!checkMediaPlayerisPlayer(mpRhythm)) {
            mpRhythm.release();
        }
        // chordIsPlay is static, so it is cleared here and a later instance plays chords from
        // scratch.
        Arrays.fill(chordIsPlay, false);
        // Stops further ticks and discards playTask from the timer.
        timer.cancel();
        mHandler.removeCallbacks(IRDDisplayBettery);
    }

}

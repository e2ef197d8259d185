/*
 * Runs one round of the game: a short opening countdown, then timed play in which a random
 * delete-or-keep order for red and for white is shown and renewed, ending in a game-over dialog
 * when the play clock runs out. Two clocks drive it. A main-thread Handler runnable started by
 * Timer(10) calls loop() about every 10 ms and counts waitCount toward each order change. A
 * java.util.Timer started by startTimer() posts 0.1-second steps of the play clock back to the
 * main thread. The flags start and stop are shared by both clocks, Pause() and onPause(), and
 * decide which of them acts. Volumes and the high score are kept in the "INIT" shared preferences
 * through the editor that setPref() opens, so setPref() must run before save() or GameOver().
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity {

    /**
     * Play time in seconds; the clock shows LIMIT minus LapTime.
     */
    private final static float LIMIT = 60;
    protected LinearLayout  head_Layout,
                            gameLayout;
    private Handler         mHandler;
    private Runnable        mRunnable;
    protected GameView1 gameView1;

    /**
     * wait_time counts the opening countdown in loop() ticks from 90 down to 0 and is negative
     * after the start. waitCount counts ticks since the last order change and is compared against
     * WAIT_TIME. red and white hold the current order, with 1 meaning delete.
     */
    protected int     waitCount      = 0,
    	              highScore      = 0,
                      score          = 0,
                      red            = 0,
                      white          = 0,
                      wait_time      = 90;

    /**
     * stop is true whenever play is not running: during the countdown, while paused and after game
     * over. start turns true once, when the countdown ends, and switches Pause() from countdown
     * mode to play mode.
     */
    protected boolean stop           = true,
                      start          = false;

    /**
     * Ticks of the loop runnable between two order changes.
     */
    protected final static int  WAIT_TIME = 300;

    protected TextView  orderText,
                        scoreText,
                        timeText;

    private SoundPool       sp;
    private int             changeSE,
                            dropSE,
                            countdownSE,
                            gameOverSE,
                            piSE;

    private MediaPlayer     bgm;

    private float           seVolume       = 1.0f,
                            bgmVolume      = 0.6f;

    protected String          redText,
                              whiteText,
    		                  highScoreString,
    		                  scoreString,
    		                  RED,
    		                  WHITE,
    		                  DELETE,
    		                  NOT_DELETE;
    private Timer            GameTimer;
    private Handler          TimeHandler;
    /**
     * Seconds of play elapsed, advanced in 0.1 steps on the main thread and not reset by Pause().
     */
    private float            LapTime      = 0;

    protected ImageButton downButton;
    protected ImageButton settingButton;
    protected DialogFragment settingDialog;
    protected DialogFragment gameOverDialog;
    /**
     * Opened by setPref() and shared by save() and GameOver(); it is null until setPref() runs.
     */
    private SharedPreferences.Editor editor;
    @Override
    protected void onStart() {
        super.onStart();
        if(gameView1 != null) gameView1.onStart(this);

        // Re-applies the stored volumes to the player and the view; setVolumes also writes them
        // back to the preferences.
        setVolumes(bgmVolume, seVolume);
    }
    @Override
    protected void onRestart(){
    	super.onRestart();
    	// onPause pauses the player if it was playing; it is released and a fresh one is created
    	// here.
    	bgm.release();
    	bgm = MediaPlayer.create(this, R.raw.bgm_ichigohoippu);
        bgm.setVolume(bgmVolume, bgmVolume);
        bgm.setLooping(true);
        bgm.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gameactivity);
        findView();

        mHandler = new Handler();
        gameView1 = new GameView1(this);
        gameLayout.addView(gameView1);
        settingDialog = new PauseDialogFragment();
        gameOverDialog = new GameOverDialog();

        // Must run before any volume is applied or saved, since it opens the editor and loads the
        // stored volumes and high score.
        setPref();

        highScoreString = getResources().getString(R.string.high_score);
        scoreString     = getResources().getString(R.string.score);
        RED             = getResources().getString(R.string.red);
        WHITE           = getResources().getString(R.string.white);
        DELETE          = getResources().getString(R.string.delete);
        NOT_DELETE      = getResources().getString(R.string.not_delete);

        // Up to five effects can sound at once, on the music stream.
        sp              = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        changeSE        = sp.load(this, R.raw.changeorder, 1);
        dropSE          = sp.load(this, R.raw.downse, 1);
        countdownSE     = sp.load(this, R.raw.countse, 1);
        gameOverSE      = sp.load(this, R.raw.gameover, 1);
        piSE            = sp.load(this, R.raw.pi, 1);

        // The music is prepared and looped here but first started by loop() when the countdown
        // ends.
        bgm =  MediaPlayer.create(this, R.raw.bgm_ichigohoippu);
        bgm.setVolume(bgmVolume, bgmVolume);
        bgm.setLooping(true);

        TimeHandler          = new Handler();
        LapTime              = 0;
        downButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops are ignored during the countdown, while paused and after game
                        // over, since stop is true then.
                        if(!stop) {
                            sp.play(dropSE,seVolume,seVolume,0,0,1);
                            if(gameView1 != null) gameView1.hardDrop();
                        }
                    }
                }
        );

        settingButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                    // Pausing before the dialog is shown freezes play, or the countdown, while the
                    // settings are open.
                    Pause();
                    settingDialog.show(getFragmentManager(), "settingDialog");
                    Log.v("pause", String.valueOf(stop));
                }
            }
        );
        scoreText.setText("Lv: "+gameView1.getLevel()+"  "+scoreString+": "+score);

        // Starts the 10 ms tick that drives loop() until onDestroy removes it.
        Timer(10);
        loop();
    }

    protected void findView(){
        head_Layout     = (LinearLayout) findViewById(R.id.hed_Layout);
        gameLayout      = (LinearLayout) findViewById(R.id.game_Layout);
        orderText       = (TextView) findViewById(R.id.orderText);
        scoreText       = (TextView) findViewById(R.id.scoreText);
        timeText        = (TextView) findViewById(R.id.timeText);
        downButton      = (ImageButton) findViewById(R.id.downButton);
        settingButton      = (ImageButton) findViewById(R.id.settingButton);
    }
    /**
     * Called once per tick. While wait_time is positive it counts down and shows 3, 2, 1. When it
     * reaches 0 it starts play and, in the same call, falls through to the play update. Afterwards
     * wait_time is negative and only the play branch can act.
     */
    protected void loop(){
        // カウントダウン
        if(wait_time == 0) {
            sp.play(piSE, seVolume, seVolume, 0, 0, 1);
            // Moving to -1 keeps this start branch from firing again.
            wait_time--;

            setOrderText();

            bgm.start();
            startTimer();

            gameView1.startGame();
            stop  = false;
            start = true;

        } else if(wait_time > 0) {
            wait_time--;

            // カウントが変わるごとに効果音
            if(wait_time == 89 || wait_time == 59 || wait_time == 29) {
                // These counts are the first tick after each 30-tick boundary, matching each
                // change of the shown digit.
                sp.play(piSE, seVolume, seVolume, 0, 0, 1);
            }

            // Example: wait_time 89 shows 89/30+1 = 3, 59 shows 2, and 29 down to 0 show 1.
            orderText.setText(String.valueOf((wait_time/30) + 1));
            Log.v("loop()", String.valueOf(wait_time));
            return;
        }

        // プレイ中の表示更新
        if (!stop) {
            // Ticks left until the next order change; since Timer's runnable resets waitCount
            // after this call, loop() sees time run from 300 down to 0.
            int time = WAIT_TIME - waitCount;

           if (gameView1 != null) {
                score = gameView1.getScore();
                scoreText.setText("Lv: " + gameView1.getLevel()
                        + "  " + scoreString + ": " + String.valueOf(score));
            }
            orderText.setText(redText + "\n" + whiteText);
            // Three warning beeps before the order changes, each higher pitched: rate 1.0 at 80
            // ticks left, 1.2 at 50 and 1.6 at 20.
            switch (time) {
                case 80:
                    sp.play(countdownSE, seVolume, seVolume, 0, 0, 1.00f);
                    break;
                case 50:
                    sp.play(countdownSE, seVolume, seVolume, 0, 0, 1.20f);
                    break;
                case 20:
                    sp.play(countdownSE, seVolume, seVolume, 0, 0, 1.60f);
                    break;
                default:
                    break;
            }
       }
    }

    protected void setOrderText(){
        // red and white are each drawn independently as 0 or 1, so all four combinations are
        // equally likely.
        Random rand = new Random();

        red = rand.nextInt(2);
        white = rand.nextInt(2);

        sp.play(changeSE, seVolume, seVolume, 0, 0, 1);

        // The view gets the numeric order; the text built below reaches orderText on loop()'s next
        // play update.
        if(gameView1 != null) gameView1.setOrder(red, white);

        if(red == 1) redText = RED + DELETE;
        else         redText = RED + NOT_DELETE;

        if(white == 1) whiteText = WHITE + DELETE;
        else          whiteText = WHITE + NOT_DELETE;
    }


    protected void startTimer(){
        GameTimerTask gameTimerTask = new GameTimerTask();
        // A daemon timer; each resume builds a new one because a cancelled Timer cannot be
        // scheduled again.
        GameTimer                   = new Timer(true);
        // First step after 100 ms, then every 100 ms, matching the 0.1 added to LapTime.
        GameTimer.schedule(gameTimerTask, 100, 100);
    }


    public class GameTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer threads cannot touch views, so each step is posted to the main-thread handler
            // created in onCreate.
            TimeHandler.post( new Runnable() {
                public void run() {
                    LapTime += 0.1;
                    // Rounding to one decimal hides float drift from repeated 0.1 additions; for
                    // example, 60 - 0.30000001 shows 59.7.
                    float outputValue = new BigDecimal(LIMIT - LapTime).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

                    timeText.setText(Float.toString(outputValue));

                    // stop guards against a second game over from a step already queued when the
                    // timer was cancelled.
                    if (outputValue <= 0 && !stop) {
                        timeText.setText("0.0");
                        // Pause() sets stop and cancels this timer before the game-over dialog
                        // appears.
                        Pause();
                        GameOver();
                    }
                }
            });
        }
    }

    /**
     * b is the music volume and s the effect volume; each call also saves both to the preferences.
     */
    public void setVolumes(float b, float s){
        seVolume = s;
        bgmVolume = b;
        bgm.setVolume(bgmVolume, bgmVolume);
        if(gameView1 != null) gameView1.setSoundVolume(s);

        save();
    }

    /**
     * Toggles play. LapTime is kept, so resuming continues the same countdown. Before the start it
     * toggles the opening countdown instead.
     */
    public void Pause(){
        if(!start) {
            // Negating halts the countdown because loop() only counts positive values; negating
            // again resumes from the same count.
            wait_time *= -1;
            return;
        }
        // During play each call flips between running and paused: resuming schedules a fresh
        // timer, and pausing cancels it and drops the reference.
        stop = !stop;
        if(!stop) {
            startTimer();
        }else if(GameTimer != null){
            GameTimer.cancel();
            GameTimer = null;
        }

        if(gameView1 != null) gameView1.stop(stop);
    }

    public float getVolumes(String KEY){
    	// Any key other than "SE" returns the music volume.
    	return KEY.equals("SE") ?  seVolume : bgmVolume;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the loop() tick, which would otherwise keep rescheduling itself.
        mHandler.removeCallbacks(mRunnable);
        sp.release();
        bgm.release();
        bgm = null;
    }

    public void GameOver(){
    	Log.v("GameOver()",String.valueOf(stop));
        gameView1.GameOver();
        sp.play(gameOverSE, seVolume, seVolume, 0, 0, 1);

        // Only a strictly higher score replaces and stores the high score; score is the last value
        // loop() copied from the view.
        if(score > highScore) {
            highScore = score;
            editor.putInt("HIGH_SCORE", highScore);
            editor.commit();
        }
        // Paused, not released; after the user leaves and returns, onRestart creates a new player.
        bgm.pause();
        gameOverDialog.show(getFragmentManager(), "gameOverDialog");
    }

    protected void save(){
        editor.putFloat("SE", seVolume);
        editor.putFloat("BGM", bgmVolume);
        editor.commit();
    }
    public void setPref(){
        // The defaults match the field initializers, so a first run behaves as if nothing was
        // stored.
        SharedPreferences pref = getSharedPreferences("INIT", MODE_PRIVATE);
	    editor = pref.edit();
	    highScore = pref.getInt("HIGH_SCORE", 0);
        seVolume = pref.getFloat("SE", 1.0f);
        bgmVolume = pref.getFloat("BGM", 0.6f);
    }
    protected void Timer(int delayTime) {
        mRunnable = new Runnable() {
            @Override
            public void run() {

                loop();
                // loop() runs first, so its play branch sees waitCount before this tick's
                // increment.
                if (stop == false) {
                    waitCount++;
                    // When the count reaches 301 it resets, the view's rollup() is called and a
                    // new order is drawn.
                    if (waitCount > WAIT_TIME) {
                        waitCount = 0;
                        gameView1.rollup();
                        setOrderText();
                    }
                }
                // Reschedules itself, so ticks continue while paused or after the game ends, until
                // onDestroy removes it.
                mHandler.postDelayed(mRunnable, delayTime);
            }
        };
        mHandler.postDelayed(mRunnable, delayTime);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Text sizes follow the header height in scaled pixels, using integer division; for a 300
        // px header the score uses 20 and the order 25.
        scoreText.setTextSize(head_Layout.getHeight()/15);
        orderText.setTextSize(head_Layout.getHeight()/12);
    }

    /**
     * Returns the width in pixels of the default display, which the game-over dialog uses to size
     * its ad area.
     */
    public int getWidth() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        Log.d("getWidth", "x = " + String.valueOf(size.x) + "y = " + String.valueOf(size.y));
        return size.x;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving mid-game or during the countdown pauses it and leaves the settings dialog up for
        // the return.
        if(!stop || wait_time > 0){
            Pause();
            settingDialog.show(getFragmentManager(), "settingDialog");
        }
        // The player is paused only if it was playing; onRestart replaces it.
        if(bgm.isPlaying()) {
            bgm.pause();
        }

        gameView1.Destroy();
    }

    public void backToTitle(){
        // Ends this activity; onDestroy then releases the sounds and stops the tick.
        finish();
    }
    public int getHighScore(){
        return highScore;
    }
    public int getScore(){
        return score;
    }
}

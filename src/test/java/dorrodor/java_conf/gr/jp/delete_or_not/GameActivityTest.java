/*
 * Drives GameActivity on Robolectric's paused main looper: setUp builds a running activity, play
 * waits out the countdown, and idle or until move the device clock so the game's posted work runs.
 * frames renders the window so the view's drawing advances the falling column, and touchRow taps
 * where a row was last drawn. Fields such as Panel, score, sp and bgm are read or set by
 * reflection, both to stage a state and to check its effects. Sounds are checked by counting
 * playbacks in the shadow SoundPool. Only the clock tests use real time, sleeping while the game's
 * timer counts down.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game, its pause and game-over dialogs, as they run on Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * RED and WHITE are the colour codes held in Panel, where 0 is an empty slot; STOP is the MODE
     * the view keeps until the countdown ends.
     */
    static final int RED = 1, WHITE = 2, STOP = 6;

    ActivityController<GameActivity> controller;
    GameActivity game;

    @Before
    public void setUp() {
        // The shadow player has no decoder, so every data source is given a 1000 ms length and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() runs create, start, resume and visible, so the countdown is already under way
        // when a test begins. Some tests call setUp again to start a fresh game in the same app,
        // keeping its SharedPreferences.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    static void idle(int millis) {
        // Moves the device clock forward and runs every task that falls due, so the game's posted
        // timers fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main loop tick until the condition holds; fails after a minute of the device's clock. */
    static void until(BooleanSupplier condition) {
        // 6000 steps of 10 ms make up the one-minute limit. The final assert turns a timeout into
        // a failure instead of a silent return.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) idle(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the 3-2-1 countdown. */
    void play() {
        // Tests that need the column running call this first.
        until(() -> game.start);
    }

    /** Draws the window each frame, as a device does, so GameView1's onDraw drives the column. */
    void frames(int count) {
        View decor = game.getWindow().getDecorView();
        // The bitmap only gives the draw a target of the decor's laid-out size. The 16 ms idle
        // between draws is about one frame at 60 fps.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            decor.draw(canvas);
            idle(16);
        }
    }

    static Object get(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    int[] panels() {
        // Tests read index 5 as the top of the column and index 1 as near the bottom.
        return (int[]) get(game.gameView1, "Panel");
    }

    /** Plays of a sound through the SoundPool of the game ("sp" of GameActivity) or of its view. */
    static List<ShadowSoundPool.Playback> played(Object owner, int sound) {
        // The list holds one entry for each play of the resource, so size() counts plays and each
        // entry keeps its playback rate.
        return shadowOf((SoundPool) get(owner, "sp")).getResourcePlaybacks(sound);
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Changes the orders the game's way until the colour's order is the one wanted (1: delete). */
    void order(int colour, int delete) {
        // The order may come out unchanged, so the loop repeats until the flag matches. Any colour
        // code other than RED reads the white flag.
        do game.setOrderText(); while ((colour == RED ? game.red : game.white) != delete);
    }

    /** A tap at the middle of a row's panel, where the last frame drew it. */
    void touchRow(int row) {
        // Row corners are relative to the view and are only set once frames have run. The view's
        // place in the window is added because the activity dispatches touches in window
        // coordinates.
        int[] where = ((int[][]) get(game.gameView1, "coordinates"))[row];
        int[] view = new int[2];
        game.gameView1.getLocationInWindow(view);
        float x = view[0] + where[0] + (int) get(game.gameView1, "panelWidth") / 2f;
        float y = view[1] + where[1] + (int) get(game.gameView1, "panelHeight") / 2f;
        // A down and an up at the same point make one complete tap.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the column settle, then deletes its top panel, ordering its colour for deletion. */
    void deleteTop() {
        frames(20);
        // The order follows whatever colour ends up on top, so the tap is always a correct delete.
        order(panels()[5], 1);
        touchRow(5);
    }

    Dialog openPause() {
        game.settingButton.performClick();
        // Idling commits the dialog fragment's transaction, so getDialog no longer returns null.
        shadowOf(getMainLooper()).idle();
        return game.settingDialog.getDialog();
    }

    /** Plays until the 60 s clock, a real-time Timer, runs out with the given score. */
    Dialog playToEnd(int score) throws InterruptedException {
        play();
        // A known score gives the game-over dialog a known value. The short idle runs any pending
        // main-loop work before the clock is moved.
        setField(game.gameView1, "score", score);
        idle(10);
        // Setting LapTime to 59.8 skips all but the last fraction of the minute.
        setField(game, "LapTime", 59.8f);
        // Up to 50 sleeps of 100 ms, 5 s of real time, give the timer's thread time to run out.
        // Each idle runs what that thread posted, and the loop ends as soon as stop is set.
        for (int i = 0; i < 50 && !game.stop; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // A final idle runs anything still posted, such as showing the dialog, before it is read.
        shadowOf(getMainLooper()).idle();
        return game.gameOverDialog.getDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The high score is read from the file "INIT".
        return game.getSharedPreferences("INIT", 0);
    }

    @Test
    public void countdownShowsThreeTwoOneThenOrdersAndClock() throws Exception {
        assertEquals("3", text(R.id.orderText));
        until(() -> text(R.id.orderText).equals("2"));
        until(() -> text(R.id.orderText).equals("1"));
        // One pi sound plays for each digit, 3, 2 and 1.
        assertEquals(3, played(game, R.raw.pi).size());
        play();
        // The expected text is built from the flags the game chose, where 1 means delete.
        String red = game.red == 1 ? "delete" : "not delete", white = game.white == 1 ? "delete" : "not delete";
        assertEquals("Red: " + red + "\nWhite: " + white, text(R.id.orderText));
        assertTrue(((MediaPlayer) get(game, "bgm")).isPlaying());
        // The clock runs on real time, so after 350 ms it must read just under 60.
        Thread.sleep(350);
        shadowOf(getMainLooper()).idle();
        float clock = Float.parseFloat(text(R.id.timeText));
        assertTrue(clock > 59 && clock < 60);
    }

    @Test
    public void touchBreaksOrderedColourAndMissCostsMissCount() {
        play();
        deleteTop();
        assertEquals(0, panels()[5]);
        assertEquals(1, game.gameView1.getScore());
        // The clink sound plays on the view's own SoundPool, not the activity's.
        assertEquals(1, played(game.gameView1, R.raw.clink).size());
        frames(20);
        // Ordering the top colour as not to be deleted turns the same tap into a miss: the score
        // drops back to 0 and one miss sound plays.
        order(panels()[5], 0);
        touchRow(5);
        assertEquals(0, game.gameView1.getScore());
        assertEquals(1, played(game.gameView1, R.raw.miss).size());
        // An idle comes before the read so the score line shows the new score.
        idle(10);
        assertEquals("Lv: 1  Score: 0", text(R.id.scoreText));
    }

    @Test
    public void panelReachingBottomScoresUnlessOrderedForDeletion() {
        play();
        frames(15);
        // After 15 frames slot 1 holds a panel. As white it is ordered kept, so 60 more frames
        // carry it off the bottom for one point. As red it is ordered for deletion, so reaching
        // the bottom takes that point back and plays miss.
        panels()[1] = WHITE;
        order(WHITE, 0);
        frames(60);
        assertEquals(1, game.gameView1.getScore());
        panels()[1] = RED;
        order(RED, 1);
        frames(60);
        assertEquals(0, game.gameView1.getScore());
        assertEquals(1, played(game.gameView1, R.raw.miss).size());
    }

    @Test
    public void fiveDeletionsRaiseLevelAtNextScore() {
        play();
        // With delCount at 4 the next delete is the fifth. The level is still 1 after it and
        // becomes 2 only at the following score, where waitTime is expected to be 30.
        setField(game.gameView1, "delCount", 4);
        deleteTop();
        assertEquals(1, game.gameView1.getLevel());
        deleteTop();
        assertEquals(2, game.gameView1.getLevel());
        assertEquals(2, game.gameView1.getScore());
        assertEquals(30, get(game.gameView1, "waitTime"));
    }

    @Test
    public void ordersChangeAfterWaitTimeWithThreeRisingBeeps() {
        play();
        // One changeorder plays when the first orders appear. Before the next one, three countse
        // beeps must play at strictly rising rates.
        assertEquals(1, played(game, R.raw.changeorder).size());
        until(() -> played(game, R.raw.changeorder).size() == 2);
        List<ShadowSoundPool.Playback> beeps = played(game, R.raw.countse);
        assertEquals(3, beeps.size());
        assertTrue(beeps.get(0).rate < beeps.get(1).rate && beeps.get(1).rate < beeps.get(2).rate);
    }

    @Test
    public void downButtonDropsColumnOnlyWhilePlaying() {
        // Before the countdown ends, a press leaves MODE at STOP.
        game.downButton.performClick();
        assertEquals(STOP, get(game.gameView1, "MODE"));
        play();
        frames(15);
        int top = panels()[5];
        // After the drop, the former top panel sits one slot lower, and downse plays once on the
        // activity's SoundPool.
        game.downButton.performClick();
        frames(12);
        assertEquals(top, panels()[4]);
        assertEquals(1, played(game, R.raw.downse).size());
    }

    @Test
    public void missesInARowCostMoreScoreStaysAboveZeroAndBlankRowsIgnoreTouches() {
        play();
        frames(15);
        // Row 2 is empty at this point, so the tap selects nothing (pointedPanel 0) and plays no
        // miss.
        touchRow(2);
        assertEquals(0, (int) get(game.gameView1, "pointedPanel"));
        assertTrue(played(game.gameView1, R.raw.miss).isEmpty());
        setField(game.gameView1, "score", 10);
        order(panels()[5], 0);
        // Each miss in a row costs one more than the one before: from 10 the score goes to 9, 7,
        // 4, then 0.
        touchRow(5);
        assertEquals(9, game.gameView1.getScore());
        touchRow(5);
        assertEquals(7, game.gameView1.getScore());
        touchRow(5);
        assertEquals(4, game.gameView1.getScore());
        touchRow(5);
        assertEquals(0, game.gameView1.getScore());
        // A correct delete scores again from 0.
        order(panels()[5], 1);
        touchRow(5);
        assertEquals(1, game.gameView1.getScore());
    }

    @Test
    public void levelStopsAtTwentyFive() {
        // Level 24 with a full count of 5 rises to 25 through setScore. A second full count leaves
        // the level at 25.
        setField(game.gameView1, "level", 24);
        setField(game.gameView1, "delCount", 5);
        game.gameView1.setScore();
        assertEquals(25, game.gameView1.getLevel());
        setField(game.gameView1, "delCount", 5);
        game.gameView1.setScore();
        assertEquals(25, game.gameView1.getLevel());
    }

    @Test
    public void pauseSlidersApplyLiveAndPositiveKeepsThemAndResumes() {
        play();
        Dialog pause = openPause();
        assertTrue(game.stop);
        ((SeekBar) pause.findViewById(R.id.bgmVolume_SeekBar)).setProgress(5);
        ((SeekBar) pause.findViewById(R.id.seVolume_seekBar)).setProgress(4);
        // The volumes apply as soon as the sliders move, before any button: 5 gives 0.2 and 4
        // gives 0.16, both progress divided by 25.
        assertEquals(0.2f, game.getVolumes("BGM"), 1e-6f);
        assertEquals(0.16f, game.getVolumes("SE"), 1e-6f);
        pause.findViewById(R.id.positive_button).performClick();
        assertEquals(0.2f, game.getVolumes("BGM"), 1e-6f);
        assertEquals(0.16f, game.getVolumes("SE"), 1e-6f);
        assertFalse(game.stop);
        // The idle lets the dismissed dialog go before the pause is opened again.
        shadowOf(getMainLooper()).idle();
        assertEquals(5, ((SeekBar) openPause().findViewById(R.id.bgmVolume_SeekBar)).getProgress());
    }

    @Test
    public void pauseCloseRestoresVolumesAndResumesGiveUpRestoresThemAndFinishes() {
        play();
        Dialog pause = openPause();
        ((SeekBar) pause.findViewById(R.id.bgmVolume_SeekBar)).setProgress(5);
        // Back leaves the dialog open. Close then puts the BGM volume back to the 0.6 it had
        // before the pause.
        pause.onBackPressed();
        assertTrue("only its buttons end the pause", pause.isShowing());
        pause.findViewById(R.id.close_button).performClick();
        assertEquals(0.6f, game.getVolumes("BGM"), 1e-6f);
        assertFalse(game.stop);
        shadowOf(getMainLooper()).idle();
        pause = openPause();
        ((SeekBar) pause.findViewById(R.id.seVolume_seekBar)).setProgress(4);
        // Give up puts SE back to 1.0 and finishes the activity.
        pause.findViewById(R.id.giveup_button).performClick();
        assertEquals(1.0f, game.getVolumes("SE"), 1e-6f);
        assertTrue(game.isFinishing());
    }

    @Test
    public void pauseBeforeStartHaltsCountdownAndClosingResumesIt() {
        until(() -> text(R.id.orderText).equals("2"));
        Dialog pause = openPause();
        // A full second passes with the dialog open and the digit stays at 2.
        idle(1000);
        assertEquals("2", text(R.id.orderText));
        pause.findViewById(R.id.close_button).performClick();
        play();
        assertFalse(game.stop);
        assertTrue(((MediaPlayer) get(game, "bgm")).isPlaying());
    }

    @Test
    public void clockRunOutEndsGameShowsScoresAndSavesOnlyABeatenHighScore() throws Exception {
        // A score of 7 beats the empty store's 0, so it is saved. After setUp starts a fresh game,
        // a score of 3 leaves the saved 7 in place.
        Dialog over = playToEnd(7);
        assertEquals("0.0", text(R.id.timeText));
        // MODE 7 marks the game over, apart from STOP.
        assertEquals(7, get(game.gameView1, "MODE"));
        assertEquals(1, played(game, R.raw.gameover).size());
        assertFalse(((MediaPlayer) get(game, "bgm")).isPlaying());
        assertEquals("High score: 7", text(over, R.id.HighScoreText));
        assertEquals("Score: 7", text(over, R.id.ScoreText));
        assertEquals(7, prefs().getInt("HIGH_SCORE", 0));
        View layout = over.findViewById(R.id.Game_over_RekativeLayout);
        // The layout's scaled width must not exceed the game's width.
        assertTrue("fits the screen", layout.isShown() && layout.getWidth() * layout.getScaleX() <= game.getWidth());
        over.findViewById(R.id.BackTitleBtn).performClick();
        assertTrue(game.isFinishing());

        setUp();
        over = playToEnd(3);
        assertEquals("High score: 7", text(over, R.id.HighScoreText));
        assertEquals("Score: 3", text(over, R.id.ScoreText));
        assertEquals(7, prefs().getInt("HIGH_SCORE", 0));
    }

    @Test
    public void nextGameReadsSavedVolumesAndHighScore() {
        // commit() writes at once, so the game built next by setUp must read these values back.
        game.setVolumes(0.1f, 0.2f);
        prefs().edit().putInt("HIGH_SCORE", 42).commit();
        setUp();
        assertEquals(0.1f, game.getVolumes("BGM"), 1e-6f);
        assertEquals(0.2f, game.getVolumes("SE"), 1e-6f);
        assertEquals(42, game.getHighScore());
    }

    @Test
    public void leavingPausesWithDialogAndComingBackPlaysBgm() {
        // Leaving during the countdown adds the pause dialog, and the 2 s away do not let the
        // countdown finish.
        controller.pause().stop();
        idle(2000);
        assertFalse("the countdown halts while away", game.start);
        assertTrue(game.settingDialog.isAdded());
        controller.restart();
        game.settingDialog.getDialog().findViewById(R.id.close_button).performClick();
        play();
        // Leaving during play sets stop. On return the bgm plays again even though the dialog is
        // still open.
        controller.pause().stop();
        assertTrue(game.stop);
        assertTrue(game.settingDialog.isAdded());
        controller.restart();
        MediaPlayer bgm = (MediaPlayer) get(game, "bgm");
        assertTrue(bgm.isPlaying());

        // Partly covered: paused and resumed without a stop; the player must stay usable.
        shadowOf(bgm).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // EMULATE makes a call in the wrong state put the player into its error state, as a device
        // would, so a misuse shows up here.
        game.settingDialog.getDialog().findViewById(R.id.close_button).performClick();
        controller.pause().resume();
        game.settingDialog.getDialog().findViewById(R.id.close_button).performClick();
        assertFalse(game.stop);
    }

    @Test
    public void finishingEndsBothLoopsAndReleasesTheBgm() {
        play();
        frames(20);
        MediaPlayer bgm = (MediaPlayer) get(game, "bgm");
        // loop is the activity's handler and column is the view's, which keeps a frame message
        // pending while the column moves.
        Handler loop = (Handler) get(game, "mHandler"), column = (Handler) get(game.gameView1, "mHandler");
        assertTrue(column.hasMessages(0));
        // Back to title, then the full teardown. Afterwards neither handler may hold a posted
        // runnable, and the bgm must be released.
        game.backToTitle();
        controller.pause().stop().destroy();
        // Posted runnables are messages with what 0.
        assertFalse(loop.hasMessages(0));
        assertFalse(column.hasMessages(0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
    }
}

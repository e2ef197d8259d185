/*
 * Runs a one-column falling-panel game. A column of seven rows of red or white panels, with row 0
 * at the bottom, steps down on a frame loop, and the player taps panels of the colours marked in
 * order to break them. onDraw both paints and advances the state machine held in MODE. Each step
 * method moves one offset a little and calls invalidate, so the next onDraw carries the step on
 * until the row shift is done and MODE returns to STANDARD. onTouchEvent hit-tests against the
 * coordinates the last onDraw stored, and checkOrder and setScore turn taps and panels reaching
 * row 0 into score, misses and levels.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class GameView1 extends View {

    /**
     * Mode codes share values with the colour codes and the X/Y indexes; BLANK, RED and WHITE also
     * index PanelColor and order.
     */
    private static final int STANDARD = 0, SOFT = 1, HARD = 2, DROP = 3, ROLLUP = 4, TOP_DOWN = 5, STOP = 6, GAME_OVER = 7,
                            BLANK = 0, RED = 1, WHITE = 2,
                            MAX_LEVEL = 25, X = 0, Y = 1;
    /**
     * Rows 0 to 6. With panelHeight one fifth of the view height, row 0 is drawn just below the
     * view and row 6 just above it, so only rows 1 to 5 show when no offset applies.
     */
    private static final int LINE = 7;

    private Paint myPaint;
    private Bitmap[] PanelColor;
    private int[][] coordinates;   //パネルの座標
    /**
     * Colour code (BLANK, RED or WHITE) of each row, index 0 at the bottom.
     */
    private int[] Panel;
    /**
     * Indexed by RED and WHITE: a value of 1 marks that colour as one to tap, and index 0 is never
     * read. Both start at 0, so no colour is marked until setOrder.
     */
    private int[] order = new int[3];    //設定された順番
    private int panelWidth;
    private int panelHeight;
    private int displayWidth;   //表示領域  横幅
    private int displayHeight;  //表示領域　縦幅
    /**
     * dy moves the whole column during drops; dy2 moves only the pointed panel and the rows below
     * it while they rise after a break; dy3 moves only the pointed panel and the rows above it
     * while they fall into a gap.
     */
    private int dy, dy2, dy3;     //Y方向加算用
    private int score;
    private boolean gameOver = false;
    private int missCount;     //ミス数
    private float seVolume = 1.0f;
    private SoundPool sp;
    private int clink, miss;
    /**
     * top is the highest row onDraw checks for an empty column; waitTime is the number of STANDARD
     * frames before the next drop.
     */
    private int top, level, waitTime;
    private int delCount;
    /**
     * 0 means no panel is pointed.
     */
    private int pointedPanel;
    /**
     * MODE is the state onDraw runs; preMODE holds the state that stop(false) brings back.
     */
    private int MODE = STOP, preMODE = STANDARD;
    private int LoopCount = 0;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    //Viewコンストラクタ
    public GameView1(Context context){
        /* 親クラスのコンストラクタを呼び出すが、
        AttributeSet = null とする */
        super(context);
        /* What's getContext() ?
           Context を返す Activity を継承したクラスから呼ばれれば
           Activity を返す（そのときの Context）。*/
        Resources res = getContext().getResources();
        setFocusable(true);
        myPaint = new Paint();
        PanelColor = new Bitmap[3];
        PanelColor[BLANK] = BitmapFactory.decodeResource(res, R.drawable.wall);
        PanelColor[RED] = BitmapFactory.decodeResource(res, R.drawable.redpanel);
        PanelColor[WHITE] = BitmapFactory.decodeResource(res, R.drawable.whitepanel);
        Panel = new int[LINE];
        dy = 0;
        dy2 = 0;
        dy3 = 0;
        pointedPanel = 0;
        coordinates = new int[LINE][2];
        for(int i=0; i<3; i++){
            order[i] = STANDARD;
        }
        score = 0;
        top = LINE - 2;
        level = 1;
        // 35 frames of waiting at level 1; setScore lowers it in steps of 5, down to 15.
        waitTime = 20 + 15;
        Panel[0] = BLANK;
        for (int i = 1; i < LINE; i++)
            Panel[i] = BLANK;
        // Only the hidden row 6 starts coloured. Once the game runs, onDraw finds rows 1 to 5
        // empty and top_down pulls that panel into view.
        Panel[LINE - 1] = setPanel();
        MODE = STOP;
    }

    public void onStart(Context context){
        // Break and checkOrder call sp.play, so this must run before a tap or a panel reaching row
        // 0, or those calls hit a null pool.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        clink = sp.load(context, R.raw.clink, 1);
        miss = sp.load(context, R.raw.miss, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.v("preMODE", String.valueOf(MODE));
        // After GameOver every frame is forced into GAME_OVER. That mode has no case below and so
        // requests no invalidate, which ends the frame loop.
        if (gameOver)
            MODE = GAME_OVER;

        /***************パネルの座標設定***********************/
        int i = pointedPanel;
        coordinates[i][X] = (displayWidth - panelWidth) / 2;
        // The pointed panel gets both partial offsets, so it rises with the rows below it and
        // falls with the rows above it.
        coordinates[i][Y] = displayHeight - panelHeight*i + dy + dy2 + dy3;
        canvas.drawBitmap(PanelBitmap(Panel[i]),coordinates[i][X],coordinates[i][Y],myPaint);
        for (i=0; i<pointedPanel; i++) {
            coordinates[i][X] = (displayWidth - panelWidth) / 2;
            coordinates[i][Y] = displayHeight - panelHeight*i + dy + dy2 ;
            canvas.drawBitmap(PanelBitmap(Panel[i]),coordinates[i][X],coordinates[i][Y],myPaint);
        }
        for (i=pointedPanel + 1; i<LINE; i++) {
            coordinates[i][X] = (displayWidth - panelWidth) / 2;
            coordinates[i][Y] = displayHeight - panelHeight*i + dy + dy3;
            canvas.drawBitmap(PanelBitmap(Panel[i]),coordinates[i][X],coordinates[i][Y],myPaint);
        }
        if(MODE != STOP && MODE != GAME_OVER) {
            // Scans down from row top for a coloured panel; i ends at 0 only when rows 1 to 5 are
            // all blank.
            for (i= top; i>0 && (Panel[i] == BLANK); i--);
            if(i == 0){
                pointedPanel = top;
                // The switch below runs top_down once this frame.
                MODE = TOP_DOWN;
            }
        }

        /****************** MODE一覧　***********************************************
                STANDARD:       スタンドまたは完全停止状態
                SOFT:           スタンドから一段落下
                HARD:           一段ずつ落下
                DROP:           壊したパネルより下のパネルを上げる
                ROLLUP:         ずれたパネルを戻す
                TOP_DOWN:       壊したパネルに上のパネルを下げる
                STOP:           一時停止
         **********************************************************************************/
        switch (MODE) {
            case STANDARD: //WAIT
                // After waitTime frames margin calls softDrop, which switches to SOFT. The dy
                // reset below runs after that call, so the drop starts from 0 on the next frame.
                margin(waitTime);
                dy = 0;
                dy2 = 0;
                break;
            case SOFT:
                softDrop();
                break;
            case HARD:
                hardDrop();
                break;
            case DROP:
                // Clears the wait count, so the next STANDARD wait starts from zero after the
                // rise.
                LoopCount=0;
                Delete_RollUp();
                break;
            case ROLLUP:
                rollup();
                break;
            case TOP_DOWN:
                top_down();
                break;
            case STOP:
                // stop(true) keeps STOP and calls invalidate, so frames go on being drawn while
                // paused.
                stop(true);
                break;
            default:
                break;
        }
        Log.v("MODE", String.valueOf(MODE));
    }

    /**
     * Moves the column down by panelHeight/13 per frame. Once dy passes panelHeight the rows shift
     * one index down and dy starts again. With panelHeight 200 each step is 15: dy reaches 210 on
     * the 14th frame, and the shift happens on the 15th.
     */
    protected void softDrop(){
        MODE = SOFT;
        if(dy <= panelHeight) {
            dy += panelHeight / 13;
        } else {
            dy = 0;
            rollPanel();
        }
        invalidate();
    }
    /**
     * Works like softDrop with steps of panelHeight/10, and it also clears pointedPanel on every
     * frame.
     */
    public void hardDrop(){
        MODE = HARD;
        if(dy <= panelHeight){
            dy += panelHeight/10;
        } else {
            dy = 0;
            rollPanel();

        }
        pointedPanel = 0;
        invalidate();
    }
    /**
     * Raises the pointed panel and the rows below it by panelHeight/10 per frame, since a negative
     * dy2 moves them up. Once they have risen past a full row, relocate closes the gap in Panel.
     */
    protected void Delete_RollUp() {
        MODE = DROP;
        Timer(5000);
        if(Math.abs(dy2) <= panelHeight) {
            dy2 -= panelHeight/10;
        } else {
            dy2 = 0;
            //パネル再配置
            relocate();
        }
        invalidate();
    }
    /**
     * Called after a correct tap. The pointed row is emptied, the break counts toward the next
     * level, and the rise starts in this same call.
     */
    protected void Break(){
        sp.play(clink, seVolume, seVolume, 0, 0, 1.0f);
        Panel[pointedPanel] = BLANK;
        delCount++;
        Delete_RollUp();
    }
    /**
     * Lowers the pointed row and those above it by panelHeight/10 per frame. At the end, each row
     * from 5 down to top takes the row above it and row 6 gets a new colour; with top at 5, only
     * row 5 is copied.
     */
    protected void top_down(){
        MODE = TOP_DOWN;
        if (dy3 <= panelHeight){
            dy3 += panelHeight / 10;
        } else {
            dy3 = 0;
            for (int i=5; i>= top; i--)
                Panel[i] = Panel[i+1];
            pointedPanel = 0;
            Panel[6] = setPanel();
            MODE = STANDARD;
        }
        invalidate();
    }
    private void relocate(){
        // Moves rows 0 to pointedPanel-1 up one index over the emptied row. With pointedPanel 3,
        // rows 1 to 3 get the old rows 0 to 2.
        System.arraycopy(Panel, 0, Panel, 1, pointedPanel);
        Panel[0] = BLANK;
        pointedPanel = 0;
        MODE = STANDARD;
    }

    /**
     * Shifts every row down one index, so the old row 0 falls out, and puts a new colour in row 6.
     */
    protected void rollPanel(){
        System.arraycopy(Panel, 1, Panel, 0, LINE-1);
        Panel[LINE-1] = setPanel();
        // A coloured panel reaching row 0 is judged here: letting an unmarked colour through
        // scores, letting a marked one through is a miss.
        if (Panel[0] != BLANK)
            checkOrder(SOFT);
        // Clearing row 0 after the judgement means each panel is judged only once.
        Panel[0] = BLANK;
        MODE = STANDARD;
    }

    public void rollup() {
        // Does nothing, and requests no frame, unless the column is offset and row 1 holds a
        // panel.
        if (dy != 0 && Panel[1] != 0){
            MODE = ROLLUP;
            if(dy >= panelHeight){
                dy -= panelHeight/50;
            }else{
                dy = 0;
                MODE = STANDARD;
            }
            invalidate();
        }
    }

    protected void margin(int time){    //stand
        Timer(10);
        // With waitTime 35 the drop starts on the 37th call, when the count checked before
        // incrementing is 36.
        if(LoopCount++ > time){
            softDrop();
            LoopCount = 0;
        }
        invalidate();
    }

    protected int setPanel(){
        // Returns RED or WHITE with equal chance, never BLANK.
        return new Random().nextInt(2)+1;
    }

    /**
     * SOFT judges the panel that reached row 0, and any other value judges a tap on pointedPanel.
     * A correct result resets missCount before scoring; a miss plays the sound and raises
     * missCount before scoring.
     */
    protected boolean checkOrder(int softMode){  //正しい場合return true;
        boolean result = false;
        if (softMode == SOFT){
            // 消す指示の色が最下段に落ちた場合はミス
            if (!((order[WHITE] == 1 && Panel[0] == WHITE) ||
                    (order[RED] == 1 && Panel[0] == RED))) {
                result = true;
                missCount = 0;
                setScore();
                return result;
            }
            sp.play(miss, seVolume, seVolume, 0, 0, 1.0f);
            missCount++;
        } else {
            // Tapping an empty row neither scores nor counts as a miss.
            if (Panel[pointedPanel] == BLANK) return result;
            // During DROP a tap is not judged, but setScore below still runs with the current
            // missCount.
            if (MODE != DROP) {
                if ((order[WHITE] == 1 && Panel[pointedPanel] == WHITE) ||
                        (order[RED] == 1 && Panel[pointedPanel] == RED)) {
                    result = true;
                    missCount = 0;
                    setScore();
                    return result;
                }
                sp.play(miss, seVolume, seVolume, 0, 0, 1.0f);
                missCount++;
            }
        }
        setScore();
        return result;
    }

    /**
     * Subtracts the whole missCount, so misses in a row cost 1, then 2, then 3. With score 10 and
     * missCount 2 the score becomes 8, and a result below 0 becomes 0. Only a correct result
     * (missCount 0) adds level and can raise it.
     */
    protected void setScore() {
        if ((score - missCount) >= 0)
            score -= missCount;
        else
            score = 0;
        if (missCount == 0) {
            if ((score + level) > 0)
                score += level;     //スコアの加算
            // Five breaks since the last level-up raise level, up to 25. waitTime goes 35, 30, 25,
            // 20, 15 and then stays.
            if (delCount >= 5) {   //レベルアップ
                delCount = 0;
                if (level < MAX_LEVEL) {
                    level++;
                    if (waitTime > 15) {
                        waitTime -= 5;
                    }
                }
            }
        }
    }

    /**
     * checkOrder compares these values with exactly 1.
     */
    public void setOrder(int red, int white){
        order[RED] = red;
        order[WHITE] = white;
    }
    public void setSoundVolume(float SE_Volume){
        seVolume = SE_Volume;
    }

    /**
     * con true pauses and con false resumes. preMODE changes only while not stopped, so repeated
     * stop(true) calls keep the mode that was running, and stop(false) before any pause gives
     * STANDARD.
     */
    public void stop(boolean con){
        if((MODE != STOP)) preMODE = MODE;
        if(!con)
            MODE = preMODE;
        else
            MODE = STOP;
        invalidate();
    }
    /**
     * Needed once after construction, which leaves MODE at STOP.
     */
    public void startGame(){
        MODE = STANDARD;
        invalidate();
    }
    public int getScore(){
        return score;
    }
    public int getLevel(){
        return level;
    }

    /**
     * The flag makes onDraw keep MODE at GAME_OVER; this call requests no frame itself.
     */
    public void GameOver(){
        gameOver = true;
        MODE = GAME_OVER;
        Log.v("GameOver()", String.valueOf(MODE));
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int pad_x = (int) event.getX();
        int pad_y = (int) event.getY();

        if(MODE != STOP && MODE != GAME_OVER) {
            // Only taken when no panel is pointed, so one deletion runs at a time; row 0 is never
            // hit-tested.
            if (MotionEvent.ACTION_UP == event.getAction() && pointedPanel == 0) {
                // Rows are tested against the coordinates from the last onDraw, so they include
                // whatever offset the column had at that frame.
                for (int i = 1; i < LINE; i++) {
                    if (pad_x >= coordinates[i][X] && pad_x <= (coordinates[i][X] + panelWidth) &&
                            pad_y >= coordinates[i][Y] && pad_y <= (coordinates[i][Y] + panelHeight)) {
                        pointedPanel = i;
                        // A correct tap breaks the panel and leaves pointedPanel set until
                        // relocate clears it; a wrong tap is undone at once.
                        if (checkOrder(DROP)) Break();
                        else pointedPanel = 0;
                    }
                }
            }
        }
        // Every event is consumed, including those ignored while stopped or over.
        return (true);
    }

    protected Bitmap PanelBitmap(int num){
        Bitmap panel;
        switch (num){
            case RED: panel = PanelColor[RED]; break;
            case WHITE: panel = PanelColor[WHITE]; break;
            default: panel = PanelColor[BLANK];
        }
        return panel;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        displayWidth = w;
        displayHeight = h;
        // Four panels fit across and five rows fit down. An 800 by 1000 view gives 200 by 200
        // panels, drawn centred at x 300.
        panelWidth = w /4;
        panelHeight = h / 5;
        for(int i=0; i<3; i++)
            PanelColor[i] = Bitmap.createScaledBitmap(PanelColor[i], panelWidth, panelHeight, false);
    }

    /**
     * Posts a runnable that, when run, removes pending posts of whatever mRunnable holds at that
     * moment and posts it again after delayTime. The field is replaced on each call. The runnable
     * changes no game state; frames come only from invalidate.
     */
    protected void Timer(final int delayTime){
        mRunnable = new Runnable(){
            @Override
            public void run(){
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, delayTime);
            }
        };
        mHandler.postDelayed(mRunnable, delayTime);
    }
    /**
     * After release, sound effects need onStart to run again. Pending Timer runnables are removed;
     * the next margin or Delete_RollUp posts them again.
     */
    public void Destroy(){
        sp.release();
        mHandler.removeCallbacksAndMessages(null);
    }
}

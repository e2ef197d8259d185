/*
 * Shows a modal pause dialog with BGM and SE seek bars that change the game's volumes live through
 * GameActivity.setVolumes. The volumes in effect when it opens are saved first. The positive
 * button keeps the new volumes and calls Pause. Give-up and close both restore the saved volumes:
 * give-up then calls backToTitle, and close calls Pause.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

public class PauseDialogFragment extends  DialogFragment {

    /**
     * Converts between a volume and a seek position: position is volume × 25 truncated, and volume
     * is position / 25.
     */
    protected static final int ADJUST = 25;
    /**
     * The pre values are the volumes at opening, restored by give-up and close; the others follow
     * the seek bars.
     */
    float BGM_Vol, SE_Vol, preBGM_Vol, preSE_Vol;
    TextView seText, bgmText;
    SeekBar BGM_Seek, SE_Seek;
    GameActivity gameActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and the back key cannot close it, so one of the three buttons always ends
        // the pause.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        dialog.setContentView(R.layout.pause_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        gameActivity = (GameActivity)getActivity();
        BGM_Seek = (SeekBar)dialog.findViewById(R.id.bgmVolume_SeekBar);
        SE_Seek = (SeekBar)dialog.findViewById(R.id.seVolume_seekBar);
        bgmText = (TextView)dialog.findViewById(R.id.bgmValueText);
        seText = (TextView)dialog.findViewById(R.id.seValueText);

        // Read before setSeekBar, which takes the opening positions from these.
        preSE_Vol = gameActivity.getVolumes("SE");
        preBGM_Vol = gameActivity.getVolumes("BGM");
        BGM_Vol = preBGM_Vol;
        SE_Vol = preSE_Vol;
        setSeekBar(SE_Seek);
        setSeekBar(BGM_Seek);

        // Keeps the volumes from the bars and calls Pause on the activity before closing.
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameActivity.setVolumes(BGM_Vol, SE_Vol);
                gameActivity.Pause();
                dismiss();
            }
        });

        dialog.findViewById(R.id.giveup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bars have already pushed their changes to the activity, so the opening
                // volumes are applied again here.
                gameActivity.setVolumes(preBGM_Vol, preSE_Vol);
                gameActivity.backToTitle();
                dismiss();
            }
        });

        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the bar changes like give-up does, but calls Pause instead of returning
                // to the title.
                gameActivity.setVolumes(preBGM_Vol, preSE_Vol);
                gameActivity.Pause();
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * Sets one bar's range to 0..10 and its opening position; a volume of 0.2 opens at 5. The bar
     * is told apart by comparing its id with SE_Seek, so SE_Seek must already be found.
     */
    protected void setSeekBar(SeekBar mySeekBar){
        mySeekBar.setMax(10);
        if(mySeekBar.getId() != SE_Seek.getId()) {
            mySeekBar.setProgress((int) (preBGM_Vol * ADJUST));
            bgmText.setText(String.valueOf(mySeekBar.getProgress()));
        } else {
            mySeekBar.setProgress((int) (preSE_Vol * ADJUST));
            seText.setText(String.valueOf(mySeekBar.getProgress()));
        }
        Log.v("SE_Volume ", String.valueOf((int)SE_Vol*ADJUST));
        // The listener is added after the opening position is set, so setting that position pushes
        // no volumes back to the activity.
        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("onProgressChanged()", String.valueOf((float)seekBar.getProgress()));
                Log.v("Volume", String.valueOf(((float)seekBar.getProgress()/(float)ADJUST)) + " *ADJUST " + (SE_Vol*ADJUST));
                if (seekBar.getId() != SE_Seek.getId()) {
                    bgmText.setText(String.valueOf(seekBar.getProgress()));
                    // Both bars read back as progress/25, the inverse of their opening position,
                    // so 10 gives 0.4.
                    BGM_Vol = (float) seekBar.getProgress() / ADJUST;
                } else {
                    seText.setText(String.valueOf(seekBar.getProgress()));
                    SE_Vol = (float) seekBar.getProgress() / ADJUST;
                }
                // Each move applies both volumes at once, so the change is heard while the dialog
                // is still open.
                gameActivity.setVolumes(BGM_Vol, SE_Vol);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final values once more when the finger lifts.
                gameActivity.setVolumes(BGM_Vol, SE_Vol);
            }
        });
    }
}

/*
 * Builds the untitled, transparent game-over dialog that shows the host's high score and final
 * score, places a medium-rectangle ad, and returns to the title by finishing the host. It reads
 * everything from the host activity, so it must be shown from a GameActivity, as
 * GameActivity.GameOver() does.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class GameOverDialog extends DialogFragment {
	private final static String AdID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    GameActivity gameActivity;
    TextView highScore,score;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //ダイアログ外タッチ禁止
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.gameover_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The cast fails if another activity shows this dialog.
        gameActivity = (GameActivity) getActivity();

        highScore = (TextView) dialog.findViewById(R.id.HighScoreText);
        score     = (TextView) dialog.findViewById(R.id.ScoreText);

        //広告準備
        int size  = gameActivity.getWidth();

        AdView adView = new AdView(gameActivity);
        adView.setAdUnitId(AdID);

        // Both branches use the same ad size. On displays 480 px wide or less the content layout
        // is also shrunk horizontally; for example, 360 px gives a scale of 0.75.
        if(size <= 480) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            ((RelativeLayout)dialog.findViewById(R.id.Game_over_RekativeLayout)).setScaleX(size / 480.0f);
        }else {
        	adView.setAdSize(AdSize.MEDIUM_RECTANGLE );
        }

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.ADlayoput2);

        layout.addView(adView);
        //広告設置
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Both scores are read once, when the dialog is built.
        highScore.setText(getResources().getString(R.string.high_score) + ": " + gameActivity.getHighScore());
        score.setText(getResources().getString(R.string.score) + ": " + gameActivity.getScore());

        dialog.findViewById(R.id.BackTitleBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity rather than only closing the dialog.
                gameActivity.backToTitle();
            }
        });

        return dialog;
    }
}

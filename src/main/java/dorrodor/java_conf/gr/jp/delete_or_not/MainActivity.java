/*
 * Title screen. It shows the main layout, opens GameActivity when line1Btn is tapped, and adds a
 * banner ad to the title_ad container, loading it with a default request.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity  {

    private Intent intent;
    private Button line1Btn;
    private static final String AdID = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        line1Btn = (Button)findViewById(R.id.line1Btn);
        line1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished, so the title stays beneath the game on the back
                // stack.
                intent = new Intent(getApplicationContext(), GameActivity.class);
                startActivity(intent);
            }
        });
        // The ad view is built in code, so its unit id and size are set here before it is added to
        // title_ad and loaded.
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId(AdID);
        mAdView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout) findViewById(R.id.title_ad);
        layout.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}

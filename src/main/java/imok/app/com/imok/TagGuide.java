/*
 * Shows a six-page guide in a snapping horizontal scroll view, with one indicator dot per page and
 * left and right arrows. The scroll view reports each page change to setIndication, which lights
 * the matching dot and hides any arrow that would step past either end. The arrows only ask the
 * scroll view for the neighbouring page. A close control finishes the activity, and a buy button
 * opens a web address in whatever app handles it.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import imok.app.com.imok.util.SnappingHorizontalScrollView;

public class TagGuide extends Activity {



    /**
     * Page count; it sizes the indicator array and marks the last page for the right arrow, so it
     * has to match the six ind views in the layout.
     */
    private int N_TABS=6;
    SnappingHorizontalScrollView scrollView;
    private LinearLayout[] indicators;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_guide);

        res=getResources();

        scrollView=(SnappingHorizontalScrollView) findViewById(R.id.scroll);
        scrollView.setOnScreenSwitchListener(new SnappingHorizontalScrollView.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                setIndication(screen);
            }
        });

        // Fills the dot array and shows page 0 as the starting state, which hides the left arrow;
        // setIndication needs this array filled before it runs.
        initIndicator();

        findViewById(R.id.imageView15).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.arrow_l).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one page back; at page 0 this arrow is invisible, so a tap cannot reach it
                // from there.
                scrollView.setCurrentScreen(scrollView.getCurrentScreen()-1, true);
            }
        });

        findViewById(R.id.arrow_r).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.setCurrentScreen(scrollView.getCurrentScreen()+1, true);
            }
        });

        ((Button)findViewById(R.id.btn_buy_itag)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pag.ae/7UpUcnYm4"));
                startActivity(i);
            }
        });

    }

    private void initIndicator() {
        indicators=new LinearLayout[N_TABS];

        indicators[0]=(LinearLayout) findViewById(R.id.ind0);
        indicators[1]=(LinearLayout) findViewById(R.id.ind1);
        indicators[2]=(LinearLayout) findViewById(R.id.ind2);
        indicators[3]=(LinearLayout) findViewById(R.id.ind3);
        indicators[4]=(LinearLayout) findViewById(R.id.ind4);
        indicators[5]=(LinearLayout) findViewById(R.id.ind5);

        setIndication(0);

    }

    private void clearIndicators() {
        for(LinearLayout l:indicators)
        {
            l.setBackground(res.getDrawable(R.drawable.indicator_off));
        }
    }

    /**
     * An index at or past N_TABS leaves the dots as they are but still updates the arrows; for
     * example, 5 lights the last dot and hides the right arrow.
     */
    private void setIndication(int index) {
        if(index<N_TABS) {
            clearIndicators();
            indicators[index].setBackground(res.getDrawable(R.drawable.indicator_on));
        }
        updateArrowsVisiblity(index);
    }

    /**
     * Both arrows are shown first and then at most one is hidden, so with N_TABS of 6, page 0
     * hides the left, page 5 hides the right, and pages 1 to 4 keep both.
     */
    private void updateArrowsVisiblity(int index) {
        findViewById(R.id.arrow_l).setVisibility(View.VISIBLE);
        findViewById(R.id.arrow_r).setVisibility(View.VISIBLE);

        if (index==0)
            findViewById(R.id.arrow_l).setVisibility(View.INVISIBLE);
        else if (index==N_TABS-1)
            findViewById(R.id.arrow_r).setVisibility(View.INVISIBLE);
    }

}

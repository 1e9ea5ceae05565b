/*
 * Tutorial screen that pages through tutorial fragments in a ViewPager. A circle indicator follows
 * the current page, and the done button is handled by TutorialCloseListener.
 */
package nl.dorretix.figurerunning;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.figurerunning.app.R;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends FigureBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        findViewById(R.id.done).setOnClickListener(new TutorialCloseListener(this));
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the base class has set its display options, then hides the title and the up
        // arrow while keeping the home icon.
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}

/*
 * Shows a full-screen intro carousel in a ViewPager. The nested adapter builds each page as an
 * IntroPageFragment, and a circle indicator is bound to the pager. A page-change listener rebinds
 * the single next button on every scroll callback. Before the last page, the button advances the
 * pager by one; on the last page, it opens LoginAct through openLogin and finishes this activity.
 * pageCount is static and read by both the listener and the adapter, so changing it changes both
 * the page total and which page counts as last.
 */
package sybevel.posteapp.appposteid.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.viewpagerindicator.CirclePageIndicator;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;

public class CarouselAct extends NoMenuAct {

    /**
     * Shared by the adapter's getCount and the last-page test; with 4, positions run 0 to 3 and 3
     * is the last.
     */
    public static int pageCount = 4;

    public Button nextButton;
    public CustomPagerAdapter adapter;
    public ViewPager viewPager;

    public CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the parent sees these values for its whole onCreate.
        noActionBar = true;
        welcomeDismissed = true;
        fullScreen = true;

        super.onCreate(savedInstanceState);

        //contenuto
        setContentView(2131492894);

        viewPager = findViewById(2131296364);
        adapter = new CustomPagerAdapter (getSupportFragmentManager(), this.getApplicationContext());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the position of the first visible page, so with pageCount 4 the button
                // becomes the login action once i reaches 3; on position 2, a click sets the
                // current item to 3.
                if(i == pageCount - 1 ){
                    nextButton.setText(2131755318);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openLogin();
                        }
                    });
                } else {
                    nextButton.setText(2131755340);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                        }
                    });
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pageIndicator = findViewById(2131296363);
        pageIndicator.setViewPager(viewPager);

        nextButton = (CustomButton) findViewById(2131296742);
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().setBackgroundColor(2131099734);
    }

    /**
     * Lancia la LoginActivity
     */
    public void openLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginAct.class);
        startActivity(intent);
        // Finishing removes the carousel, so pressing back from LoginAct does not return here.
        finish();
    }

    public static class CustomPagerAdapter extends FragmentPagerAdapter {
        public Context context;

        public CustomPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            return IntroPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Gives "Intro " plus the position; for example, position 2 yields "Intro 2".
            return String.format("%s ", "Intro")+position;
        }

    }
}

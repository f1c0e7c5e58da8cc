/*
 * Feeds a ViewPager one inflated layout per Page and fills its title and content text views. The
 * inflated layout itself is the key object that the pager tracks.
 */
package app.promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.messages.Page;

/**
 * PagerAdapter per visualizzare pagine (Page) di un promo message.
 * Ogni pagina contiene un titolo (subtitle) e un contenuto (content).
 */
public class PromoPagerAdapter extends PagerAdapter {
    public List<Page> pages;

    public PromoPagerAdapter(List<Page> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing.
        if (pages != null) {
            return pages.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches instantiateItem, which returns the layout itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so the view is added to the container only after its texts
        // are set.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.promo_messages_fragment_dialog_viewpager, container, false);

        if (pages != null) {
            Page page = pages.get(position);

            if (page != null) {
                TextView tvTitle = (TextView) layout.findViewById(R.id.promo_messages_fragment_dialog_viewpager_title_tv);
                tvTitle.setText(page.getPageSubtitle());

                TextView tvContent = (TextView) layout.findViewById(R.id.promo_messages_fragment_dialog_viewpager_content_tv);
                tvContent.setText(page.getPageContent() + "\n");

                container.addView(layout);
            }
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, since the key object is that view.
        container.removeView((View)object);
    }
}

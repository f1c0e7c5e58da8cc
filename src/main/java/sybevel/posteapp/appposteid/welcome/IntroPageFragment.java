/*
 * Builds one page of the carousel. newInstance stores the page position in the arguments bundle.
 * onCreateView reads it back, clamps it, and takes the image, title and text at that index from
 * three parallel arrays.
 */
package sybevel.posteapp.appposteid.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import sybevel.posteapp.appposteid.R;

/**
 * One page of the intro carousel (CarouselAct): an image, a title and a text chosen by the page
 * position.
 */
public class IntroPageFragment extends Fragment {

    public static final String PAGE_POSITION_KEY = "PAGE_POSITION_KEY";

    /**
     * IMAGES, TITLES and TEXTS are parallel arrays: index i in each belongs to page i. All three
     * must have the same length, four here, because only TITLES bounds the index.
     */
    public static final int[] IMAGES = {R.drawable.illu_attivazione, R.drawable.illu_auth_concessa,
            R.drawable.scan_qr, R.drawable.generate_totp};
    public static final int[] TITLES = {R.string.carousel_page_title_1, R.string.carousel_page_title_2,
            R.string.carousel_page_title_3, R.string.carousel_page_title_4};
    public static final int[] TEXTS = {R.string.carousel_page_text_1, R.string.carousel_page_text_2,
            R.string.carousel_page_text_3, R.string.carousel_page_text_4};

    /**
     * The position travels in the arguments bundle rather than a field, so the system keeps it
     * when it recreates the fragment.
     */
    public static IntroPageFragment newInstance(int position) {
        IntroPageFragment fragment = new IntroPageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_POSITION_KEY, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
        // Without arguments the page falls back to position 0, the first page.
        int position = getArguments() != null ? getArguments().getInt(PAGE_POSITION_KEY) : 0;
        // Clamping to 0..TITLES.length-1 stops a bad position from indexing outside the arrays.
        // For example, 7 becomes 3 and shows the last page, and -2 becomes 0 and shows the first.
        position = Math.max(0, Math.min(position, TITLES.length - 1));
        ((ImageView) view.findViewById(R.id.introPageImage)).setImageResource(IMAGES[position]);
        ((TextView) view.findViewById(R.id.introPageTitle)).setText(TITLES[position]);
        ((TextView) view.findViewById(R.id.introPageText)).setText(TEXTS[position]);
        return view;
    }
}

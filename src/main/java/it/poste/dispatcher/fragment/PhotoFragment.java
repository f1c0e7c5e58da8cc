/*
 * A single page of GalleryActivity. newInstance stores the address in the "URL" argument, and
 * onCreateView inflates an ImageView and has the shared image loader fill it.
 */
package it.poste.dispatcher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.poste.dispatcher.R;

/**
 * One page of GalleryActivity: the photo at the given address.
 */
public class PhotoFragment extends Fragment {

    public static PhotoFragment newInstance(String url) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so that a fragment the system recreates shows the same photo.
        args.putString("URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView photo = (ImageView) inflater.inflate(R.layout.dispatcher_fragment_photo, container, false);
        // The view is returned at once, and the image loader fills it when the picture arrives.
        ImageLoader.getInstance().displayImage(getArguments().getString("URL"), photo);
        return photo;
    }
}

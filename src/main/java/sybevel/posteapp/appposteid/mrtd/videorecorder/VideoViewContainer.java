package sybevel.posteapp.appposteid.mrtd.videorecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out each child to cover the whole container at a 3:4 aspect ratio. The child is centred and
 * the overflow on one axis is cropped.
 */
public class  VideoViewContainer extends ViewGroup {

    public VideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState(){
        return false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only when the bounds change; a layout pass with the same bounds
        // keeps the old placement.
        if (changed) {
            int mWidth = r - l;
            int mHeight = b - t;
            int layoutWidth;
            int layoutHeight;
            int w = 240;
            int h = 320;
            float xScale = mWidth/(float)w;
            float yScale = mHeight/(float)h;
            int layoutX = 0;
            int layoutY = 0;
            // For example, in a 1080x1920 container xScale is 4.5 and yScale is 6.0, so the else
            // branch runs. The child becomes 1440 wide, offset by 180, and is laid out at (-180,
            // 0, 1260, 1920).
            if (xScale > yScale) {
                //view is wider than the 3:4 video
                //then layout needs to be taller
                layoutHeight = (int)(h * xScale);
                layoutY = (layoutHeight - mHeight)/2;
                layoutWidth = mWidth;
            } else {
                //view is narrower than the 3:4 video
                //then layout needs to be wider
                layoutWidth = (int) (w * yScale);
                layoutX = (layoutWidth - mWidth)/2;
                layoutHeight = mHeight;
            }
            for (int i=0; i<getChildCount(); i++) {
                //set child layout and move (X,Y) according to parent size
                View child = getChildAt(i);
                child.layout(-1 * layoutX, -1*layoutY, layoutWidth - layoutX, layoutHeight - layoutY);
            }
        }
    }

}

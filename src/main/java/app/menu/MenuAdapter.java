/*
 * Builds the rows of a navigation menu from the MenuItem2 list held by a NavMenuBuilder, inflating
 * a different layout for each item type. The superclass gets only the item titles, so the row
 * count comes from that list while getView reads the full MenuItem2 at the same position; the two
 * lists must stay aligned. An optional SectionProvider marks the current row and can replace the
 * header text with a section title. Each getView call inflates a new row view.
 */
package app.menu;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.menu.NavMenuBuilder;

public class MenuAdapter extends ArrayAdapter<String> {

    /**
     * Source of the row data; getView indexes its item list by position on every call.
     */
    public final NavMenuBuilder menuBuilder;
    public final Context context;
    public final int itemLayoutRes;
    public final int headerLayoutRes;
    public final int sectionLayoutRes;
    public int actionLayoutRes;
    public SectionProvider sectionProvider;
    /**
     * Square pixel size for images loaded by URL in type-5 rows.
     */
    public int iconSize;

    public MenuAdapter(Context context, int itemRes, int headerRes, int sectionRes, int actionRes, NavMenuBuilder builder, SectionProvider sectionProvider)
    {
        super(context, itemRes, builder.getItemTitles());
        this.context = context;
        this.menuBuilder = builder;
        this.itemLayoutRes = itemRes;
        this.headerLayoutRes = headerRes;
        this.sectionLayoutRes = sectionRes;
        this.actionLayoutRes = actionRes;
        this.sectionProvider = sectionProvider;
        double iconSizeFactor = 1.4;
        // The launcher's large icon size is divided by 1.4 and truncated: for example, 144 px
        // gives 102.857, which is stored as 102.
        this.iconSize = (int) (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize() / iconSizeFactor);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View rowView;
        int selectedSection;
        String selectedSectionTitle = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Without a provider selectedSection is 0, and marking a row needs a non-zero index, so no
        // row is marked; the row at index 0 can never show as selected even with a provider.
        if (sectionProvider != null) {
            selectedSection = sectionProvider.getSelectedIndex();
            // A null or empty title leaves selectedSectionTitle null, so the header row keeps its
            // own title.
            if (sectionProvider.getSelectedTitle() != null && !"".equals(sectionProvider.getSelectedTitle())) {
                selectedSectionTitle = sectionProvider.getSelectedTitle();
            }
        }
        else
            selectedSection = 0;


        // Types 0 and 1 are regular items, 2 section titles, 3 the header, 4 the action row, and 5
        // items whose image can come from a drawable, a resource or a URL; any other value gets
        // the item layout with nothing filled in.
        switch (menuBuilder.getMenuItems().get(i).type) {
            case 0:
            case 1:
                rowView = inflater.inflate(itemLayoutRes, parent, false);
                ImageView itemImageView = rowView.findViewById(R.id.item_image);
                TextView itemTextView = rowView.findViewById(R.id.item_name);
                itemTextView.setText(menuBuilder.getMenuItems().get(i).title);
                itemTextView.setTypeface(menuBuilder.getMenuItems().get(i).typeface);
                View selectionIndicator = rowView.findViewById(R.id.selection_indicator);
                View itemChevron = rowView.findViewById(R.id.right_arrow_indicator);
                TextView itemBadge = rowView.findViewById(R.id.badge_label);

                // -1 is MenuItem2's default meaning no resource, so the layout's own background
                // stays.
                if (menuBuilder.getMenuItems().get(i).backgroundRes != -1) {
                    itemImageView.setBackgroundResource(menuBuilder.getMenuItems().get(i).backgroundRes);
                }

                // Selected row: selected background when one is set, selected text color, a spoken
                // current-section suffix and the indicator; other rows keep these views as the
                // layout defines them.
                if (selectedSection != 0 && selectedSection == i) {
                    if (menuBuilder.getMenuItems().get(i).getSelectedBgRes() != -1) {
                        itemImageView.setBackgroundResource(menuBuilder.getMenuItems().get(i).getSelectedBgRes());
                    }
                    itemTextView.setTextColor(context.getResources().getColor(R.color.menu_selected_text));
                    itemTextView.setContentDescription(itemTextView.getText() + ", Sezione Corrente. ");
                    selectionIndicator.setVisibility(View.VISIBLE);
                }

                // visible drives only the arrow; INVISIBLE, unlike GONE, keeps the arrow's space
                // in the row.
                if (menuBuilder.getMenuItems().get(i).visible) {
                    itemChevron.setVisibility(View.VISIBLE);
                }
                else {
                    itemChevron.setVisibility(View.INVISIBLE);
                }

                // Type 1 rows show the number of pending authorizations
                if (menuBuilder.getMenuItems().get(i).type == 1 && menuBuilder.getMenuItems().get(i).badgeCount > 0) {
                    itemBadge.setText("" + menuBuilder.getMenuItems().get(i).badgeCount);
                    itemBadge.setVisibility(View.VISIBLE);
                    if (selectedSection != 0 && selectedSection == i) {
                        rowView.setContentDescription("Autorizzazioni, Sezione Corrente. " + menuBuilder.getMenuItems().get(i).badgeCount + ", in sospeso");
                    } else {
                        rowView.setContentDescription("Autorizzazioni, " + menuBuilder.getMenuItems().get(i).badgeCount + ", in sospeso");
                    }
                }
                else {
                    itemBadge.setText("0");
                    itemBadge.setVisibility(View.INVISIBLE);
                }
                break;

            case 2:
                rowView = inflater.inflate(sectionLayoutRes, parent, false);
                TextView sectionTextView = rowView.findViewById(R.id.sectionTitle);
                sectionTextView.setText(menuBuilder.getMenuItems().get(i).title);
                // A new delegate is created for each row; it adds a focus action so screen readers
                // can land on the section title.
                ViewCompat.setAccessibilityDelegate(sectionTextView, new TitleAccessibilityDelegate(this));
                sectionTextView.setTypeface(menuBuilder.getMenuItems().get(i).typeface);
                View sectionChevron = rowView.findViewById(R.id.right_arrow_indicator);

                if (menuBuilder.getMenuItems().get(i).visible) {
                    sectionChevron.setVisibility(View.VISIBLE);
                }
                else {
                    sectionChevron.setVisibility(View.INVISIBLE);
                }
                break;

            case 3:
                rowView = inflater.inflate(headerLayoutRes, parent, false);
                TextView headerTextView = rowView.findViewById(R.id.header_name);

                headerTextView.setTypeface(menuBuilder.getMenuItems().get(i).typeface);
                // A provider title replaces the header's own title, and in that case the header's
                // image background is not set.
                if (selectedSectionTitle != null && !"".equals(selectedSectionTitle)) {
                    headerTextView.setText(selectedSectionTitle);
                    ViewCompat.setAccessibilityDelegate(headerTextView, new ItemAccessibilityDelegate(this));


                } else {
                    headerTextView.setText(menuBuilder.getMenuItems().get(i).title);
                    ImageView headerImageView = rowView.findViewById(R.id.item_image);
                    if (menuBuilder.getMenuItems().get(i).backgroundRes != -1) {
                        headerImageView.setBackgroundResource(menuBuilder.getMenuItems().get(i).backgroundRes);
                    }
                }
                View headerChevron = rowView.findViewById(R.id.right_arrow_indicator);

                if (menuBuilder.getMenuItems().get(i).visible) {
                    headerChevron.setVisibility(View.VISIBLE);
                }
                else {
                    headerChevron.setVisibility(View.INVISIBLE);
                }
                break;

            case 4:
                // Action rows set only the typeface; their text comes from the layout, not from
                // the item's title.
                rowView = inflater.inflate(actionLayoutRes, parent, false);
                TextView actionTextView = rowView.findViewById(R.id.actionText);
                actionTextView.setTypeface(menuBuilder.getMenuItems().get(i).typeface);

                LinearLayout actionRowLayout = rowView.findViewById(R.id.actionRow);
                ViewCompat.setAccessibilityDelegate(actionRowLayout, new RowAccessibilityDelegate(this));
                break;

            case 5:
                rowView = inflater.inflate(itemLayoutRes, parent, false);
                MenuItem2 mi = menuBuilder.getMenuItems().get(i);
                ImageView imageView = rowView.findViewById(R.id.item_image);
                TextView textView = rowView.findViewById(R.id.item_name);
                textView.setText(menuBuilder.getMenuItems().get(i).title);
                textView.setTypeface(menuBuilder.getMenuItems().get(i).typeface);

                View arrowIndicator = rowView.findViewById(R.id.right_arrow_indicator);
                TextView badge = rowView.findViewById(R.id.badge_label);

                Drawable icon = mi.icon;
                String image_url = mi.imageUrl;
                int backgroundRes = menuBuilder.getMenuItems().get(i).backgroundRes;

                // Image precedence: a drawable icon first, then a background resource, then a URL
                // loaded by Glide at iconSize square; with none of these, the layout's image
                // stays.
                if (icon!=null)
                    imageView.setImageDrawable(icon);
                else if (backgroundRes != -1)
                    imageView.setBackgroundResource(menuBuilder.getMenuItems().get(i).backgroundRes);
                else if (image_url!=null && !"".equals(image_url)) {

                    RequestOptions requestOptions = new RequestOptions().override(iconSize, iconSize);
                    Glide.with(context).load(image_url)
                            .apply(requestOptions)
                            .into(imageView);
                }

                if (menuBuilder.getMenuItems().get(i).visible) {
                    arrowIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    arrowIndicator.setVisibility(View.INVISIBLE);
                }

                // Type-5 rows never show a badge, whatever badgeCount holds.
                badge.setText("0");
                badge.setVisibility(View.INVISIBLE);

                break;

            default:
                // Unknown types still return a row, so getView never returns null, but that row is
                // left unfilled.
                rowView = inflater.inflate(itemLayoutRes, parent, false);
                break;
        }

        return rowView;
    }
}

/*
 * Builds each row of the side navigation menu from a list of DisplayBlock items, with the title,
 * an optional state-dependent icon, and an arrow when the block has child blocks. Rows are
 * recycled through a holder kept in the view tag. On first inflation the CSS view defaults are
 * stored, and on reuse they are restored before menu-item rules are applied, so styling left by a
 * previous item does not carry over. A row counts as selected when it is the activity's selected
 * block or one of its parent blocks, and that flag picks both the CSS rules and the ripple
 * background colours.
 */
package com.garrotor.droid.journalcourier.v2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewImpl;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple.RippleHelper;

import java.util.List;

public class SideMenuAdapter extends ArrayAdapter<DisplayBlock> {

    /**
     * The same list given to the superclass; getView reads items from it by position, so the two
     * must stay the same list.
     */
    private List<DisplayBlock> data = null;
    private NavigationActivity navigationActivity;
    /**
     * Fixed at construction and applied to every row; when false the icon view is hidden rather
     * than removed.
     */
    private boolean showIcon;
    private FlexibleUiHandler flexibleUiHandler;

    public SideMenuAdapter(NavigationActivity navigationActivity, List<DisplayBlock> data, boolean showIcon) {
        super(navigationActivity, R.layout.side_menu_item, data);

        this.navigationActivity = navigationActivity;
        this.data = data;
        this.showIcon = showIcon;
        this.flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Decides below whether CSS defaults are restored from an earlier store or recorded for
        // the first time.
        boolean isReused = false;
        SideMenuItemHolder holder;

        if(row != null) {
            // Reuse assumes convertView was inflated by this adapter, so its tag holds the holder
            // set further down.
            holder = (SideMenuItemHolder)row.getTag();
            isReused = true;
        } else {
            LayoutInflater inflater = navigationActivity.getLayoutInflater();
            row = inflater.inflate(R.layout.side_menu_item, null);

            holder = new SideMenuItemHolder();
            holder.itemIcon = (ImageView)row.findViewById(R.id.side_menu_item_icon);
            holder.itemTitle = (TextView)row.findViewById(R.id.side_menu_item_title);
            holder.categoryIcon = (ImageView)row.findViewById(R.id.nav_arrow);

            row.setTag(holder);
        }

        DisplayBlock item = data.get(position);

        // Try to get navigation icon
        if (showIcon) {
            Drawable lightIcon = VerveUtils.getNavLightIcon(item, parent.getContext());
            Drawable darkIcon = VerveUtils.getNavDarkIcon(item, parent.getContext());

            // A StateListDrawable uses the first state set that matches, so the empty set added
            // last catches every remaining state and acts as the dark default, while pressed,
            // selected or focused show the light icon.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, lightIcon);
            selector.addState(new int[]{android.R.attr.state_selected}, lightIcon);
            selector.addState(new int[]{android.R.attr.state_focused}, lightIcon);
            selector.addState(new int[]{}, darkIcon);

            holder.itemIcon.setImageDrawable(selector);
            holder.itemIcon.setVisibility(View.VISIBLE);
            holder.itemIcon.setColorFilter(139);
        } else {
            holder.itemIcon.setVisibility(View.GONE);
        }

        holder.itemTitle.setText(item.getName());

        // Try to get the category icon if the item has child items
        if (item.getDisplayBlocks().size() > 0) {
            holder.categoryIcon.setVisibility(View.VISIBLE);
        } else {
            holder.categoryIcon.setVisibility(View.GONE);
        }

        // Restoring defaults on a recycled row undoes colours or visibility that CSS rules set for
        // the item the row showed before.
        if (isReused) {
            flexibleUiHandler.applyViewDefaults((CssViewImpl)row, (CssViewImpl)holder.categoryIcon, (CssViewImpl)holder.itemIcon, (CssViewImpl)holder.itemTitle);
        } else {
            flexibleUiHandler.storeViewDefaults((CssViewImpl)row, (CssViewImpl)holder.categoryIcon, (CssViewImpl)holder.itemIcon, (CssViewImpl)holder.itemTitle);
        }

        // Apply CSS rules
        boolean menuSelected = navigationActivity.getMenuSelectedBlock().equals(item) || navigationActivity.getMenuSelectedParentBlockStack().contains(item);

        // The CSS handler takes the selection flag as a string, so the same value is passed to
        // applyMenuItem and getMenuItemRules.
        String menuSelectedStr = menuSelected ? "TRUE" : "FALSE";
        flexibleUiHandler.applyMenuItem(row, item.getName(), item.getType(), menuSelectedStr);

        // Apply dynamic background for press color states.
        CssRelativeLayout rootView = (CssRelativeLayout) row.findViewById(R.id.side_menu_item);

        Integer backgroundColor = null;
        Integer selectedColor = null;

        // Rules may be null; both colours then stay null and the resource colours below are used
        // instead.
        CSSRules rules = flexibleUiHandler.getMenuItemRules(getContext().getApplicationContext(), item.getName(), item.getType(), menuSelectedStr);
        if (rules != null) {
            backgroundColor = rules.getBackgroundColor();
            selectedColor = rules.getSelectedColor();
        }

        int pressed = selectedColor != null ? selectedColor : getContext().getResources().getColor(R.color.appv2_sidemenu_background_pressed);
        // The checks run in order: selection wins first, then the special types, matched by
        // substring, so a type such as "savedNewsArchive" also counts, and then the plain
        // background.
        if (menuSelected) {
            int normal = backgroundColor != null ? backgroundColor : getContext().getResources().getColor(R.color.appv2_sidemenu_background_selected);

            RippleHelper.applyVerveRipple(normal, pressed, rootView);
        }
        else if (item.getType().contains("savedNews") || item.getType().contains("savedPhotos") || item.getType().contains("savedVideos") || item.getType().contains("settings")) {
            int normal = backgroundColor != null ? backgroundColor : getContext().getResources().getColor(R.color.appv2_sidemenu_background_special);

            RippleHelper.applyVerveRipple(normal, pressed, rootView);
        }
        else {
            int normal = backgroundColor != null ? backgroundColor : getContext().getResources().getColor(R.color.appv2_sidemenu_background);

            RippleHelper.applyVerveRipple(normal, pressed, rootView);
        }

        return row;
    }

    /**
     * Caches the three child views of a row so that recycled rows skip findViewById.
     */
    static class SideMenuItemHolder {
        ImageView itemIcon;
        TextView itemTitle;
        ImageView categoryIcon;
    }

}

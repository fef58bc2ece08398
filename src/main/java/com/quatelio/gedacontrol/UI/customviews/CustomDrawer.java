/*
 * A primary drawer item that can carry its own background color, given either as a color value or
 * as a color resource, and applies it when the item's view is bound.
 */
package com.quatelio.gedacontrol.UI.customviews;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.util.List;

public class CustomDrawer extends PrimaryDrawerItem {
    private ColorHolder background;

    public CustomDrawer withBackgroundColor(int color) {
        this.background = ColorHolder.fromColor(color);
        return this;
    }

    public CustomDrawer withBackgroundRes(int colorRes) {
        this.background = ColorHolder.fromColorRes(colorRes);
        return this;
    }

    @Override
    public void bindView(AbstractBadgeableDrawerItem.ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // Vertical padding is forced to 40 pixels on every bind, while the horizontal padding from
        // the layout is kept.
        holder.itemView.setPadding(holder.itemView.getPaddingLeft(), 40, holder.itemView.getPaddingRight(), 40);
        // With no background chosen, the view keeps the background the base binding gave it.
        if (background != null) background.applyToBackground(holder.itemView);
    }
}

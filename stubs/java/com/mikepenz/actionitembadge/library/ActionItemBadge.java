// Stand-in for ActionItemBadge, whose served versions have another API: puts an iconics icon with
// a count badge into a menu item's action view; a tap selects the item as the activity would.
package com.mikepenz.actionitembadge.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

public class ActionItemBadge {

    public enum BadgeStyle {
        /**
         * Only a dark grey style is defined in this stub, while the library's BadgeStyle offers
         * several badge colours.
         */
        DARKGREY(Color.parseColor("#FF424242"), Color.WHITE);

        final int color;
        final int textColor;

        BadgeStyle(int color, int textColor) {
            this.color = color;
            this.textColor = textColor;
        }
    }

    /** A count of -1 shows the icon with no badge. */
    public static void update(final Activity activity, final MenuItem menuItem, IIcon icon, BadgeStyle style, int count) {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout frame = new FrameLayout(activity);
        int size = (int) (48 * density);
        frame.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new IconicsDrawable(activity, icon).color(Color.WHITE).actionBar());
        frame.addView(image, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        if (count != -1) {
            TextView badge = new TextView(activity);
            badge.setText(String.valueOf(count));
            badge.setTextColor(style.textColor);
            badge.setTextSize(11);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable background = new GradientDrawable();
            background.setColor(style.color);
            background.setCornerRadius(9 * density);
            badge.setBackground(background);
            int badgeSize = (int) (18 * density);
            badge.setMinWidth(badgeSize);
            frame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, badgeSize, Gravity.TOP | Gravity.RIGHT));
        }
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(menuItem);
            }
        });
        menuItem.setActionView(frame);
    }
}

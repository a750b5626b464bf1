/*
 * Inflates one drawer row with an icon, a title and a notification count, and passes taps on the
 * row to a selection listener. Its target is a fragment or an intent, depending on which one the
 * owner passed. Selection only changes the title's text colour: the section colour when selected,
 * a fixed colour otherwise.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravik.eatogether.R;

import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionSelectionListener;

/**
 * One row of the drawer. Its target is either a fragment, shown in the drawer's content, or an
 * intent, started as an activity. A tap goes to the selection listener.
 */
public class MaterialSection implements View.OnClickListener {

    private final String title;
    private final Fragment targetFragment;
    private final Intent targetIntent;
    private final View view;
    private final TextView titleView;
    private final TextView notificationsView;
    /**
     * Null until setOnClickListener is called; taps before then are ignored.
     */
    private MaterialSectionSelectionListener listener;
    /**
     * Starts as the title's inflated text colour, so a section selected before setSectionColor
     * keeps its usual look.
     */
    private int sectionColor;
    private boolean selected;

    public MaterialSection(Context context, String title, int icon, Fragment targetFragment, Intent targetIntent) {
        this.title = title;
        this.targetFragment = targetFragment;
        this.targetIntent = targetIntent;
        // Inflated without a parent; the owner adds the view to its own layout.
        view = LayoutInflater.from(context).inflate(R.layout.drawer_section, null);
        ((ImageView) view.findViewById(R.id.section_icon)).setImageResource(icon);
        titleView = (TextView) view.findViewById(R.id.section_title);
        titleView.setText(title);
        notificationsView = (TextView) view.findViewById(R.id.section_notifications);
        sectionColor = titleView.getCurrentTextColor();
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onSelectSection(this);
    }

    public void setOnClickListener(MaterialSectionSelectionListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getTargetFragment() {
        return targetFragment;
    }

    public Intent getTargetIntent() {
        return targetIntent;
    }

    public int getSectionColor() {
        return sectionColor;
    }

    /** The selected section's title is drawn in this colour. */
    public void setSectionColor(int color) {
        sectionColor = color;
        // Reapplies the current selection, so a selected row takes the new colour at once.
        select(selected);
    }

    public void select(boolean selected) {
        this.selected = selected;
        // Deselected rows use a fixed colour, not the colour the title was inflated with.
        titleView.setTextColor(selected ? sectionColor : 0xDE000000);
    }

    /** A count above 0 shows beside the title; 0 shows none. */
    public void setNotifications(int notifications) {
        // An empty string shows no count; for example 3 shows "3", while 0 or a negative number
        // shows nothing.
        notificationsView.setText(notifications > 0 ? String.valueOf(notifications) : "");
    }
}

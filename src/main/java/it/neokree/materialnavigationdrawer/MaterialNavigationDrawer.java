/*
 * Base activity for a drawer-driven screen: subclasses fill the drawer in init, then onCreate
 * selects the first section that has a fragment target. A fragment section replaces the content
 * frame at root level and colours the action bar, while an intent section starts an activity.
 * Children pushed with setFragmentChild go on the back stack, and a back-stack listener restores
 * the section's title and bar once that stack is empty. The home button pops a child when one is
 * shown and otherwise toggles the drawer.
 */
package it.neokree.materialnavigationdrawer;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravik.eatogether.R;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.FontAwesome;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A main window with a navigation drawer: an account header, sections that show a fragment or
 * start an activity, subheaders and bottom sections. A child fragment opened with
 * setFragmentChild shows an up arrow; Back or up returns to the section's fragment.
 */
public abstract class MaterialNavigationDrawer extends FragmentActivity implements MaterialSectionSelectionListener {

    private DrawerLayout drawerLayout;
    private View drawer;
    private LinearLayout sectionsLayout, bottomSectionsLayout;
    /**
     * Top and bottom sections both go here, in the order they are added; setSection walks this
     * list to mark exactly one as selected.
     */
    private final List<MaterialSection> sections = new ArrayList<>();
    private MaterialSection currentSection;
    private MaterialAccount account;
    /**
     * 0 means no custom up arrow has been set.
     */
    private int homeAsUpIndicator;
    /**
     * While true, the drawer opens once, on a create where the "learned" flag is not yet stored in
     * the activity's private preferences.
     */
    private boolean learningPattern = true;

    /** Builds the drawer: the account and the sections. */
    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);
        sectionsLayout = (LinearLayout) findViewById(R.id.sections);
        bottomSectionsLayout = (LinearLayout) findViewById(R.id.bottom_sections);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after every back stack change, including pops by Back; only once no child remains
        // does it put the current section's title and bar back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!isChildShown() && currentSection != null) showSectionBar(currentSection);
            }
        });

        // init must run after the layouts are found, because addSection adds views to them.
        init(savedInstanceState);

        // Intent-only sections are skipped; if there is no fragment section, the content stays
        // empty and currentSection stays null.
        for (MaterialSection section : sections) {
            if (section.getTargetFragment() != null) {
                setSection(section);
                break;
            }
        }
        // The flag is written before the drawer opens, so later creates of this activity skip the
        // auto-open.
        if (learningPattern && !getPreferences(MODE_PRIVATE).getBoolean("learned", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("learned", true).apply();
            openDrawer();
        }
    }

    /**
     * notifyAccountDataChanged reads the header views, so this must be called after onCreate has
     * set the layout, for example from init.
     */
    public void addAccount(MaterialAccount account) {
        this.account = account;
        notifyAccountDataChanged();
    }

    /** Shows the account's current title, subtitle and background in the drawer's header. */
    public void notifyAccountDataChanged() {
        ((TextView) findViewById(R.id.account_title)).setText(account.getTitle());
        ((TextView) findViewById(R.id.account_subtitle)).setText(account.getSubTitle());
        findViewById(R.id.account_header).setBackground(account.getBackground());
    }

    /**
     * The drawer becomes the section's listener so that taps reach onSelectSection; the intent
     * overload below does the same.
     */
    public MaterialSection newSection(String title, int icon, Fragment target) {
        MaterialSection section = new MaterialSection(this, title, icon, target, null);
        section.setOnClickListener(this);
        return section;
    }

    public MaterialSection newSection(String title, int icon, Intent target) {
        MaterialSection section = new MaterialSection(this, title, icon, null, target);
        section.setOnClickListener(this);
        return section;
    }

    public void addSection(MaterialSection section) {
        sections.add(section);
        sectionsLayout.addView(section.getView());
    }

    public void addBottomSection(MaterialSection section) {
        sections.add(section);
        bottomSectionsLayout.addView(section.getView());
    }

    public void addSubheader(String title) {
        TextView subheader = new TextView(this);
        subheader.setText(title);
        // 16 dp in pixels; at density 2.0 that gives 32 px left and right and 16 px top and
        // bottom.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        subheader.setPadding(padding, padding / 2, padding, padding / 2);
        sectionsLayout.addView(subheader);
    }

    /** Keeps the drawer closed at the first start; it opens once otherwise, to show itself. */
    public void disableLearningPattern() {
        learningPattern = false;
    }

    @Override
    public void onSelectSection(MaterialSection section) {
        // The drawer closes first for both kinds of target.
        closeDrawer();
        if (section.getTargetIntent() != null) {
            startActivity(section.getTargetIntent());
        } else {
            setSection(section);
        }
    }

    /** Selects a fragment section: its children close and its fragment shows under its title. */
    public void setSection(MaterialSection section) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping everything inclusive drops all children, so the section's fragment sits at root
        // level and Back does not return to an earlier child.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Only the given section ends up selected.
        for (MaterialSection s : sections) s.select(s == section);
        currentSection = section;
        Fragment shown = fm.findFragmentById(R.id.frame_container);
        // Classes are compared rather than instances, so a fragment of the same type that is
        // already shown, as when the current section is chosen again, is not replaced.
        if (shown == null || shown.getClass() != section.getTargetFragment().getClass()) {
            setFragment(section.getTargetFragment(), section.getTitle());
        }
        showSectionBar(section);
    }

    public void setFragment(Fragment fragment, String title) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.frame_container, fragment).commit();
        fm.executePendingTransactions();
        setTitle(title);
    }

    /** Shows a fragment over the current section's, with an up arrow; Back returns. */
    public void setFragmentChild(Fragment fragment, String title) {
        FragmentManager fm = getSupportFragmentManager();
        // On the back stack, so Back or up pops it and the back-stack listener restores the
        // section bar.
        fm.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        fm.executePendingTransactions();
        setTitle(title);
        // With no custom arrow set, the bar keeps its current indicator.
        if (homeAsUpIndicator != 0) getActionBar().setHomeAsUpIndicator(homeAsUpIndicator);
    }

    private boolean isChildShown() {
        // In this class only setFragmentChild adds back stack entries, so any entry means a child
        // is shown.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    private void showSectionBar(MaterialSection section) {
        setTitle(section.getTitle());
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(section.getSectionColor()));
        // At section level the bar shows a white bars icon in place of the up arrow.
        actionBar.setHomeAsUpIndicator(new IconicsDrawable(this, FontAwesome.Icon.faw_bars).color(Color.WHITE).actionBar());
    }

    /** The up arrow shown while a child fragment is open. */
    public void setHomeAsUpIndicator(int resId) {
        homeAsUpIndicator = resId;
        // Applied now only if a child is already showing; otherwise setFragmentChild applies it
        // later.
        if (isChildShown()) getActionBar().setHomeAsUpIndicator(resId);
    }

    /** Called when the up arrow of a child fragment is tapped, before going back. */
    public void onHomeAsUpSelected() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button pops a child first; only at section level does it open or close the
        // drawer.
        if (item.getItemId() == android.R.id.home) {
            if (isChildShown()) {
                // Subclasses get their hook before the pop.
                onHomeAsUpSelected();
                onBackPressed();
            } else if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawer);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawer);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawer);
    }
}

/*
 * Robolectric tests of the About section, reached by clicking the first bottom section of the
 * drawer after saveLocations and a full MainActivity setup. One test checks that contact by mail
 * starts a chooser wrapping a SENDTO mailto intent with the app's subject and text, and that phone
 * support lists three numbers and calls the one chosen. The other opens each legal page as a
 * child, checks its class, title and text, then goes back by up or by Back and expects the About
 * fragment and title again.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.fragment.AboutFragment;
import com.elravik.eatogether.fragment.AgreementFragment;
import com.elravik.eatogether.fragment.AttributionFragment;
import com.elravik.eatogether.fragment.PrivacyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends AppTestBase {

    private MainActivity main;

    private void openAbout() throws Exception {
        saveLocations();
        // setup takes the activity through create, start and resume, so the drawer's init and
        // first section selection have run.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.view.ViewGroup) main.findViewById(R.id.bottom_sections)).getChildAt(0).performClick();
        // Runs pending main-looper work so that the About fragment is attached before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void contactByMailOrByPhone() throws Exception {
        openAbout();
        assertTrue(content() instanceof AboutFragment);
        main.findViewById(R.id.contact_us).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.contact_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.contact_email_text), mail.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.phone_support).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView numbers = dialog.getListView();
        assertEquals(3, numbers.getAdapter().getCount());
        // Picks the second of the three entries; performItemClick needs the row's view, built here
        // from the adapter.
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent must carry the number of the entry picked above.
        assertEquals("tel:5550100002", call.getDataString());
    }

    @Test
    public void legalPagesOpenAsChildrenWithTheirText() throws Exception {
        openAbout();
        int[] items = {R.id.about_agreement, R.id.about_privacy, R.id.about_attribution};
        Class<?>[] pages = {AgreementFragment.class, PrivacyFragment.class, AttributionFragment.class};
        String[] titles = {"条款与声明", "隐私政策", "版权声明"};
        int[] texts = {R.string.agreement_text, R.string.privacy_text, R.string.attribution_text};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(pages[i], content().getClass());
            assertEquals(titles[i], main.getTitle().toString());
            assertNotNull(findText(content().getView(), main.getString(texts[i])));
            // The first page goes back through the up button and the others through Back, so both
            // ways out of a child are covered.
            if (i == 0) {
                main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            } else {
                main.onBackPressed();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(content() instanceof AboutFragment);
            // After going back, the back-stack listener must have restored the About section's
            // title.
            assertEquals("关于", main.getTitle().toString());
        }
    }
}

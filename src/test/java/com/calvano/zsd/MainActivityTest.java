package com.calvano.zsd;

import static com.calvano.zsd.Screens.open;
import static com.calvano.zsd.Screens.savePlace;
import static com.calvano.zsd.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.fragment.AnimationFragment;
import com.calvano.zsd.fragment.HomeFragment;
import com.calvano.zsd.fragment.LocalNoonFragment;
import com.calvano.zsd.fragment.MapFragment;
import com.calvano.zsd.fragment.ShadowLengthFragment;
import com.calvano.zsd.fragment.SunControlFragment;
import com.calvano.zsd.fragment.SunViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeTextWithTheSavedPlace() {
        savePlace("Chennai", 13.08f, 80.27f);
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        TextView text = activity.findViewById(R.id.zsdInfo);
        assertTrue(text.getText().toString().contains("Tropic of Cancer"));
        assertEquals("Chennai", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity activity = start();
        Object[][] screens = {
                {R.id.nav_zsd, MapFragment.class, R.string.zsd_finder},
                {R.id.nav_local_noon, LocalNoonFragment.class, R.string.local_noon},
                {R.id.nav_shadow_lengths, ShadowLengthFragment.class, R.string.shadow_lengths},
                {R.id.nav_animations, AnimationFragment.class, R.string.animations},
                {R.id.nav_visualizations, SunViewFragment.class, R.string.visualisations},
                {R.id.nav_zsm, SunControlFragment.class, R.string.zero_shadow_moment},
                {R.id.nav_home, HomeFragment.class, R.string.app_name},
        };
        for (Object[] screen : screens) {
            Fragment fragment = open(activity, (Integer) screen[0]);
            assertEquals(screen[1], fragment.getClass());
            assertEquals(activity.getString((Integer) screen[2]), activity.getSupportActionBar().getTitle());
        }

        open(activity, R.id.nav_info);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sunshadow.example/zsdinfo", view.getDataString());
        open(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        open(activity, R.id.nav_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Checks how AspectRatioImageView sizes its drawable, first on the launched screen's cover and
 * then on a detached 100x50 drawable measured under chosen specs and adjust modes. The helper
 * gives each view a height ratio of 0.5 and the audio_root target, and hangs it under a 400x200
 * ancestor that either carries that id or none, so the ancestor's cap can be switched on and off.
 */
package com.welvaren.lagurepvblikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void theCoverKeepsItsAspectRatioWithinItsShareOfTheScreen() {
        final Activity activity = new SystemHost().launch().get();
        final ImageView cover = (ImageView) activity.findViewById(R.id.playlist_image);
        final View root = activity.findViewById(R.id.audio_root);
        final Drawable image = cover.getDrawable();
        assertTrue(cover.getHeight() > 0);
        // The cover may take at most 30% of the root's height, rounded, and never be wider than
        // the root.
        assertTrue(cover.getHeight() <= Math.round(0.3 * root.getHeight()));
        assertTrue(cover.getWidth() <= root.getWidth());
        // Width over height must match the drawable's own ratio within 0.02, so the cover scales
        // without stretching.
        assertEquals((double) image.getIntrinsicWidth() / image.getIntrinsicHeight(),
                (double) cover.getWidth() / cover.getHeight(), 0.02);
    }

    /** A view of a 100x50 drawable with the given adjust mask (or none), measured under the given specs. */
    private static String measured(final String adjust, final int widthSpec, final int heightSpec, final boolean capped) {
        // Together these keep the view within half the height of the ancestor whose id is
        // audio_root, as the capped case below shows.
        final AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.targetView, "@id/audio_root");
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // Only a capped ancestor carries the targeted id; with NO_ID the results show the view
        // bounded by its measure specs alone.
        ancestor.setId(capped ? R.id.audio_root : View.NO_ID);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        ancestor.addView(view);
        // Only the image view is measured; the ancestor itself is never measured or laid out.
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachAdjustModeFollowsTheDrawableWithinTheSpaceAndTheAncestorsShare() {
        final int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        final int exactly200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        // With both sides adjustable inside 300x300, the 100x50 drawable scales by three to
        // 300x150, the largest size that fits the width.
        assertEquals("300x150", measured("width|height", atMost300, atMost300, false));
        // A width of exactly 200 scales by two, giving height 100.
        assertEquals("200x100", measured("width", exactly200, atMost300, false));
        // A height of exactly 200 scales by four to 400x200, beyond the 300 width bound, because
        // only the height is adjusted in this mode.
        assertEquals("400x200", measured("height", atMost300, exactly200, false));
        // Without an adjust mask the drawable keeps its intrinsic 100x50.
        assertEquals("100x50", measured(null, atMost300, atMost300, false));
        // A scrolling parent leaves the height unspecified, with size 0: only the width bounds it.
        assertEquals("300x150", measured("width|height", atMost300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), false));
        // Half the ancestor's 200 pixel height leaves 100: the drawable scales by two, not three.
        assertEquals("200x100", measured("width|height", atMost300, atMost300, true));
    }
}

/*
 * Builds the widgets library's example screen in a Robolectric activity with native graphics: a
 * pager holding a PageView and a PatchPageView over two 600x800 grid pages, above an orange oval
 * in an AdvancedImageView with center crop. The run idles the main looper until the pages have
 * drawn, prints sizes, fit modes, draw records and the image matrix, then writes a PNG of the
 * window. pagerOf is reused by WidgetsTest.
 */
package net.norrorio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import net.norrorio.advancedimageview.widget.AdvancedImageView;
import net.norrorio.widget.ChildScrollingViewPager;
import net.norrorio.widget.PageView;
import net.norrorio.widget.PatchPageView;

/** The widgets library's example: a pager of a PageView and a PatchPageView, and an AdvancedImageView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsExample {

    /** a pager of the given pages that turns only when its PageView page can't scroll further */
    static ChildScrollingViewPager pagerOf(Context context, final View... pages) {
        ChildScrollingViewPager pager = new ChildScrollingViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself is the item key, so isViewFromObject only compares
                // identity.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removed on destroy so the view can be added again when the pager instantiates it
                // once more.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setChildScrollChecker(new ChildScrollingViewPager.ChildScrollChecker() {
            @Override
            public boolean canChildScroll(View v, int dx) {
                // Only a child that is a PageView can hold back a turn; it does so while it can
                // still scroll by dx itself.
                return v instanceof PageView && ((PageView) v).canScrollHorizontallyByDx(dx);
            }
        });
        return pager;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GridPage page1 = new GridPage(600, 800);
        final GridPage page2 = new GridPage(600, 800);
        PageView pageView = new PageView(activity);
        pageView.setPage(page1);
        PatchPageView patchPageView = new PatchPageView(activity);
        patchPageView.setPage(page2);

        ChildScrollingViewPager pager = pagerOf(activity, pageView, patchPageView);

        AdvancedImageView image = new AdvancedImageView(activity);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicWidth(100);
        oval.setIntrinsicHeight(50);
        // Opaque orange in ARGB, so the oval stands out in the screenshot.
        oval.getPaint().setColor(0xffd08020);
        image.setImageDrawable(oval);
        image.setAutoMatrixConfig(AdvancedImageView.AutoMatrix.CENTER_CROP);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weights 3 and 1 splits the root's height between pager and image as
        // three to one.
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);

        // At most 50 rounds; each sleeps 10 ms of real time and runs 20 ms of the main looper's
        // tasks, until page1 has an out rect and page2 has at least two patches. If that never
        // happens the run goes on and prints a null or shorter record.
        for (int i = 0; i < 50 && (page1.lastOutRect == null || page2.patches.size() < 2); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("Pager: " + pager.getWidth() + "x" + pager.getHeight() + ", page " + pager.getCurrentItem());
        System.out.println("PageView: fit " + pageView.getFitMode() + ", page drawn at " + page1.lastOutRect);
        System.out.println("PatchPageView: fit " + patchPageView.getFitMode() + ", drawn as " + page2.patches);
        // Reads ImageView's private mMatrix field by reflection, so it depends on that field name
        // in the Android classes Robolectric loads.
        Field matrix = ImageView.class.getDeclaredField("mMatrix");
        matrix.setAccessible(true);
        System.out.println("AdvancedImageView (centerCrop) " + image.getWidth() + "x" + image.getHeight()
                + ", image matrix " + ((Matrix) matrix.get(image)).toShortString());

        // The path is relative to the working directory; the target directory must exist, or
        // FileOutputStream throws.
        saveScreenshot(activity, "target/widgets.png");
    }

    /** draws the activity's window into a PNG file (each example's screenshot) */
    public static void saveScreenshot(Activity activity, String file) throws Exception {
        // The decor view must already be laid out: createBitmap throws IllegalArgumentException on
        // a zero width or height.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even when compress throws.
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + file);
    }
}

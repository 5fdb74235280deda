/*
 * List footer that hosts one sticky END banner place and stays at least one pixel tall. Visibility
 * events go straight to that place; after it shows a banner, the footer asks its ListView parent,
 * if there is one, to scroll smoothly by the footer's measured height.
 */
package net.norvetro.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import lombok.NonNull;

import net.norvetro.R;
import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.places.PlaceSticky;
import net.norvetro.real_places.FrameRealPlace;

public class ApricotListFooterView
          extends ZeroSizeBannerView
{
  /**
   * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full list width and content height; one
   * params object is shared by every footer.
   */
  private static final AbsListView.LayoutParams FOOTER_LAYOUT_PARAMS =
        new AbsListView.LayoutParams(-1, -2);

  /**
   * Field initializers run right after super(context), so footerPlace exists before configure
   * registers it as the visibility listener.
   */
  private final FrameRealPlace footerPlace = new FrameRealPlace(this, PlaceSticky.of(PlaceSticky.StickType.END),
          Gravity.TOP|Gravity.RIGHT,
          R.anim.apricot_anim_grow_from_bottom,
          R.anim.apricot_anim_shrink_to_bottom) {

    @Override
    protected void showBannerView(@NonNull ConcreteAdvertisement advertisement,
                                  @NonNull View bannerContent,
                                  @Nullable View closeButton)
    {
      if (advertisement == null) {
        throw new NullPointerException("advertisement");
      }
      if (bannerContent == null) {
        throw new NullPointerException("bannerView");
      }

      super.showBannerView(advertisement, bannerContent, closeButton);

      ApricotListFooterView.this.scrollToBottom();
    }
  };

  public ApricotListFooterView(@NonNull Context context)
  {
    super(context);

    if (context == null) {
      throw new NullPointerException("context");
    }

    configure();
  }

  private void configure()
  {
    setLayoutParams(FOOTER_LAYOUT_PARAMS);
    setVisibilityListener(footerPlace);
  }

  private void scrollToBottom()
  {
    final ViewParent parent = getParent();

    if (parent instanceof ListView) {
      final ListView listView = (ListView)parent;

      // Posted rather than run now, so getMeasuredHeight is read when the runnable executes, then
      // scrolled over 250 ms.
      listView.post(new Runnable() {
        @Override
        public void run()
        {
          listView.smoothScrollBy(getMeasuredHeight(), 250);
        }
      });
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // A zero height is raised to 1, so the footer never measures as empty.
    if (getMeasuredHeight() == 0) {
      setMeasuredDimension(getMeasuredWidth(), 1);
    }
  }
}

/*
 * Supplies ViewPager pages, one per QuickReplyElement, each rendered through a new
 * ViewBuilderVisitor. The adapter gives each builder its action listener and registers itself as
 * that builder's image loader, so clicks and image requests from a page reach the same listener.
 * The page view is also the key returned from instantiateItem, which is why isViewFromObject
 * compares by identity and destroyItem can cast the key back to a View.
 */
package com.evdedex.lp_structured_content.ui.viewpager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.evdedex.lp_structured_content.ContentDimenIds;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.ContentOptions;
import com.evdedex.lp_structured_content.view.builder.ActionListener;
import com.evdedex.lp_structured_content.view.builder.NoOpActionListener;
import com.evdedex.lp_structured_content.view.builder.ViewBuilderVisitor;

import java.util.List;

public class ContentPagerAdapter extends PagerAdapter implements ImageLoader {

    private ActionListener listener;
    private Context context;
    private List<QuickReplyElement> items;
    private ContentOptions options;
    private ActionListener emptyListener = new NoOpActionListener();

    public ContentPagerAdapter(Context context, List<QuickReplyElement> items, ActionListener listener, ContentOptions options) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.options = options;
    }

    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
        // Image requests are dropped when no listener was given.
        if (listener != null) {
            listener.loadImage(imageView, url);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        // A null item list counts as zero pages.
        return items != null ? items.size() : 0;
    }

    @Override
    public float getPageWidth(int position) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TypedValue typedValue = new TypedValue();
        // Reads a dimension resource that is expected to hold a fraction; any other resource type
        // leaves the fraction at 0.
        context.getResources().getValue(ContentDimenIds.pageWidthFraction, typedValue, true);
        float fraction = 0;
        if(typedValue.type == TypedValue.TYPE_FRACTION) {
            fraction = typedValue.getFraction(1.0f, 1.0f);
        }
        int screenWidth = getScreenWidth();
        // Screen width cancels out, leaving the fraction plus 0.1, scaled by scaledDensity over
        // density so it grows with the font scale. With fraction 0.7, scaledDensity 3.3 and
        // density 3.0 the result is 0.8 × 1.1 = 0.88 of the pager width.
        return ((((fraction * screenWidth) / screenWidth) + 0.1f) * metrics.scaledDensity) / metrics.density;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Built with the adapter's action listener, so clicks in the page reach it. The adapter
        // itself is then registered, so image requests from the page reach loadImage above.
        ViewBuilderVisitor builderVisitor = new ViewBuilderVisitor(context, options, listener, null);
        builderVisitor.setImageLoader(this);
        QuickReplyElement item = items.get(position);
        item.render(builderVisitor);
        container.addView(builderVisitor.getContainer());
        return builderVisitor.getContainer();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

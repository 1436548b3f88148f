/*
 * Builds an Android view tree from structured-content elements through visitor callbacks, one per
 * element kind. The shared `container` field is the group new views go into. Text, image, map and
 * button visits create a vertical root when none exists and add one styled view to it. Layout and
 * carousel visits make their own view the container while their children render, attach it to the
 * previous container if there was one, and then restore that container. Call `setImageLoader`
 * before visiting images that should use it, and read the finished tree from `getContainer`
 * afterwards.
 */
package com.evdedex.lp_structured_content.view.builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdedex.lp_structured_content.BooleanIds;
import com.evdedex.lp_structured_content.ColorIds;
import com.evdedex.lp_structured_content.ContentDimenIds;
import com.evdedex.lp_structured_content.DrawableIds;
import com.evdedex.lp_structured_content.IntegerIds;
import com.evdedex.lp_structured_content.LayoutIds;
import com.evdedex.lp_structured_content.LayoutResIds;
import com.evdedex.lp_structured_content.StringIds;
import com.evdedex.lp_structured_content.logging.LogSink;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.BaseElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ImageElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.MapElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.TextElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.CarouselElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.LayoutElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.QuickRepliesModel;
import com.evdedex.lp_structured_content.ui.customlayout.RoundedCornersLayout;
import com.evdedex.lp_structured_content.ui.quickreplies.QuickRepliesControl;
import com.evdedex.lp_structured_content.ui.viewpager.ContentPagerAdapter;
import com.evdedex.lp_structured_content.ui.viewpager.CustomViewPager;
import com.evdedex.lp_structured_content.ui.viewpager.ImageLoader;
import com.evdedex.lp_structured_content.ui.viewpager.PageChangeListener;
import com.evdedex.lp_structured_content.view.ContentOptions;

import androidx.core.content.ContextCompat;

import java.util.List;

public class ViewBuilderVisitor extends ViewBuilder {
    /**
     * View group that visited elements are added to; it holds the root of the built tree between
     * visits and is swapped temporarily while a layout or carousel fills its own view.
     */
    private ViewGroup container = null;
    /**
     * Optional loader; when it is null, image URLs go to the action listener instead.
     */
    private ImageLoader imageLoader = null;

    public ViewBuilderVisitor(Context context,
                              ContentOptions options,
                              ActionListener actionListener,
                              QuickRepliesListener quickRepliesListener) {
        super(context, options, actionListener, quickRepliesListener);
    }

    /**
     * Applies the element's text style, then colors the border of the button text's background. A
     * border is drawn only when the button is not underlined and the `showButtonBorder` resource
     * is on. Its width comes from the `buttonBorderWidth` dimension, truncated to whole pixels.
     * The text view's background must already be a `GradientDrawable`, or the cast fails.
     */
    @SuppressWarnings("deprecation")
    private void applyButtonStroke(TextView textView, BaseElement element, boolean isUnderlined) {
        boolean useDefaultColors = textView.getResources().getBoolean(BooleanIds.useDefaultColors);
        applyTextStyle(textView, element, true);
        if (!isUnderlined && container.getResources().getBoolean(BooleanIds.showButtonBorder)) {
            int strokeWidthPx = (int) context.getResources().getDimension(ContentDimenIds.buttonBorderWidth);
            GradientDrawable textViewBackground = (GradientDrawable) textView.getBackground();
            // `mutate()` gives this drawable its own state, so setting the stroke does not change
            // other drawables loaded from the same resource.
            textViewBackground.mutate();
            // The default border color wins when default colors are forced and element colors are
            // not allowed, or when the element has no border color; otherwise the element's own
            // color is used.
            textViewBackground.setStroke(strokeWidthPx, (useDefaultColors && !textView.getResources().getBoolean(BooleanIds.allowElementColors)) || element.getBorderColor() == null ? ContextCompat.getColor(context, ColorIds.defaultButtonBorder) : element.getBorderColor());
        }
    }

    /**
     * Fills the button's outer layout with a background color, using the same choice rule as the
     * border. For example, with `useDefaultColors` on, `allowElementColors` also on and an element
     * color set, the element color is used. The layout's background must be a `GradientDrawable`,
     * which `visitButton` sets up before calling this.
     */
    private void applyButtonBackground(RelativeLayout layout, BaseElement element) {
        boolean useDefaultColors = layout.getResources().getBoolean(BooleanIds.useDefaultColors);
        GradientDrawable background = (GradientDrawable) layout.getBackground();
        background.mutate();
        background.setColor((useDefaultColors && !layout.getResources().getBoolean(BooleanIds.allowElementColors)) || element.getBackgroundColor() == null ? ContextCompat.getColor(context, ColorIds.defaultButtonBackground) : element.getBackgroundColor());
    }

    /**
     * Replaces any margins with 2 raw pixels on every side, but only when the item sits inside a
     * `LayoutElement`. The view must carry `LinearLayout.LayoutParams`, or the cast fails.
     */
    private void applyMargins(QuickReplyElement item, View itemView) {
        if (item.getLayout() != null) {
            if (item.getLayout() instanceof LayoutElement) {
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                ((LinearLayout.LayoutParams) params).setMargins(2, 2, 2, 2);
                itemView.setLayoutParams(params);
            }
        }
    }

    /**
     * Reads a float resource and passes it to the scale callback as the content scale. Nothing
     * happens when no callback is set. The callers run it only when they create the root
     * container.
     */
    private void applyDimensionFromResource(int dimen) {
        if (scaleCallback != null) {
            TypedValue typedValue = new TypedValue();
            context.getResources().getValue(dimen, typedValue, true);
            float scale = typedValue.getFloat();
            scaleCallback.setScale(scale);
        }
    }

    /**
     * Builds the accessibility text from a prefix, title and content. The text is set on the
     * current container rather than on the given view, which is used only to build it.
     */
    private void setContentDescriptionFor(View view, String defaultPrefix, String title, String content) {
        String accessibilityText = buildContentDescription(view, defaultPrefix, title, content);
        container.setContentDescription(accessibilityText);
    }

    /**
     * Must run before the text view is added, so that the container's last child is the preceding
     * sibling. When that sibling is a Button, ImageView or MapView, the top padding is tripled,
     * for example from 8 px to 24 px.
     */
    private void adjustTextPadding(TextView view) {
        View lastChild = container.getChildAt(container.getChildCount() - 1);
        if (lastChild != null &&
                (lastChild instanceof Button || lastChild instanceof ImageView || lastChild instanceof MapView)) {
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop() * 3,
                    view.getPaddingRight(),
                    view.getPaddingBottom());
        }
    }

    /**
     * Inserts a separator after child `i` when the next child needs one, and returns the index the
     * caller should continue from. The column separator is used when `hasTextSibling` is true,
     * otherwise the row separator.
     */
    private int insertSpacerIfNeeded(LayoutInflater inflater, int i, boolean hasTextSibling) {
        int spacerLayout = hasTextSibling ? LayoutResIds.columnSeparator : LayoutResIds.rowSeparator;
        View currentView = container.getChildAt(i);
        View nextView = container.getChildAt(i + 1);
        // A separator goes before a separated item, a button, map, image or nested LinearLayout,
        // before a text view when text siblings are separated, and between a non-text view and a
        // following text view. When `i` is the last child, the next view is null and no trailing
        // separator is added.
        if ((nextView != null && nextView.getId() == LayoutIds.separatedItem) ||
                nextView instanceof Button || nextView instanceof MapView ||
                nextView instanceof ImageView || nextView instanceof LinearLayout ||
                (nextView instanceof TextView && hasTextSibling) ||
                (!(currentView instanceof TextView) && (nextView instanceof TextView))) {
            View spacer = inflater.inflate(spacerLayout, container, false);
            spacer.setBackgroundColor(spacer.getResources().getColor(ColorIds.border));
            // The pre-increment returns the separator's index, so the caller's `i++` steps over
            // it. Children [A, B] become [A, S, B], and the loop then resumes at B, where no next
            // view exists.
            container.addView(spacer, ++i);
        }
        return i;
    }

    /**
     * Sets which edges of an item get rounding and margins, based on its position. A single item
     * gets all four flags. First, last and middle items get different patterns for rows and
     * columns, and middle items in a column get none.
     */
    private void setItemCorners(LayoutElement layout, QuickReplyElement item, int index, int size) {
        boolean isRow = layout.isHorizontal();
        if (size == 1) {
            item.setEdges(true, true, true, true);
        } else if (index == 0) {
            if (isRow) {
                item.setEdges(false, true, true, true);
            } else {
                item.setEdges(false, true, false, false);
            }
        } else if (index == layout.getElements().size() - 1) {
            if (isRow) {
                item.setEdges(true, true, false, true);
            } else {
                item.setEdges(false, false, false, true);
            }
        } else if (isRow) {
            item.setEdges(false, true, false, true);
        } else {
            item.setEdges(false, false, false, false);
        }
    }

    /**
     * Lazily creates the root as a full-width, wrap-height vertical LinearLayout with the border
     * drawable. A root that already exists, from this call or from a layout visit, is reused.
     */
    private void ensureContainer() {
        if (container == null) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Basic elements visited with no enclosing layout all share this one bordered root.
            linearLayout.setBackground(context.getResources().getDrawable(DrawableIds.border));
            this.container = linearLayout;
            applyDimensionFromResource(ContentDimenIds.containerScale);
        }
    }

    /**
     * Handler for a tap on the map view; it forwards the element's actions to the shared click
     * dispatch.
     */
    private void onItemClicked(List items, MapElement element, View view) {
        dispatchClick(items, element);
    }

    /**
     * Handler for a marker tap. Returning false keeps the map's default marker behavior, such as
     * showing the info window, after the actions are dispatched.
     */
    private boolean onMapClicked(List items, MapElement element, Marker marker) {
        dispatchClick(items, element);
        return false;
    }

    /**
     * Runs once the Google map is ready. It sets a normal map type, hides the map toolbar, places
     * a titled marker at the element's coordinates and zooms the camera to the configured level.
     */
    private void setupMap(MapElement element, MapView mapView, GoogleMap googleMap) {
        MapsInitializer.initialize(context.getApplicationContext());
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        LatLng latLng = new LatLng(element.getLatitude(), element.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Marker locationMarker =
                googleMap.addMarker(markerOptions);

        locationMarker.setTitle(mapView.getResources().getString(StringIds.mapMarkerTitle));
        googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                        latLng,
                        container.getResources().getInteger(IntegerIds.mapZoom)));

        List items = element.getActions();
        // Click handling is wired only when the element has an action list; without one, taps on
        // the map and the marker do nothing here.
        if (items != null) {
            mapView.setOnClickListener(view -> onItemClicked(items, element, view));
            googleMap.setOnMarkerClickListener(marker -> onMapClicked(items, element, marker));
        }

        googleMap.setContentDescription(element.getContentDescription());
    }

    /**
     * Set this before visiting image elements; it takes priority over the action listener's image
     * callback.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Shows the carousel's items in a paging view that can be a child of the current container or
     * become the root. The page margin comes from the element's spacing. A missing item list
     * counts as zero pages for the accessibility delegate.
     */
    @Override
    public void visitCarousel(CarouselElement element) {
        int spacing = element.getSpacing();
        // Inflating against a throwaway LinearLayout gives the pager LinearLayout params without
        // attaching it to anything yet.
        CustomViewPager viewPager = (CustomViewPager) LayoutInflater.from(context).
                inflate(LayoutResIds.carousel, new LinearLayout(context), false);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(computePageMargin(viewPager.getContext(), spacing));
        int elementCount = element.getItems() != null ? element.getItems().size() : 0;
        viewPager.setAccessibilityDelegate(new CarouselAccessibilityDelegate(elementCount));
        viewPager.addOnPageChangeListener(new PageChangeListener(actionListener));
        viewPager.setActivated(true);

        // Same swap as in layout visits: the pager becomes the container, and when there was no
        // previous container it stays as the root with the wide-content scale.
        ViewGroup oldContainer = container;
        container = viewPager;
        if (oldContainer == null) {
            applyDimensionFromResource(ContentDimenIds.wideContentScale);
        }

        LogSink.Logger.log("ViewBuilderVisitor", "Creating CustomViewPagerAdapter in carousel. Total elements: " + elementCount);
        viewPager.setAdapter(new ContentPagerAdapter(context, element.getItems(), actionListener, options));

        // A nested carousel is attached to its parent and the parent becomes the container again,
        // so later siblings are added beside the carousel.
        if (oldContainer != null) {
            oldContainer.addView(container);
            container = oldContainer;
        }
    }

    /**
     * Adds an image inside a rounded, bordered frame. Each corner is rounded only when its flag is
     * set; otherwise its radius is 0. The border width reuses the element-margin dimension and the
     * color is the border color.
     */
    @Override
    public void visitImage(ImageElement element) {
        ensureContainer();
        RoundedCornersLayout pictureLayout =
                (RoundedCornersLayout) LayoutInflater.from(context)
                        .inflate(LayoutResIds.image, container, false);
        ImageView imageView = pictureLayout.findViewById(LayoutIds.image);
        // The frame's corners are taken from the element's edge flags: bottom for bottom-left,
        // left for top-left, top for top-right and right for bottom-right.
        boolean bottomLeft = element.bottom;
        boolean topLeft = element.left;
        boolean topRight = element.top;
        boolean bottomRight = element.right;
        float bottomLeftRadius = bottomLeft ? context.getResources().getDimension(ContentDimenIds.bottomLeftRadius) : 0;
        float topLeftRadius = topLeft ? context.getResources().getDimension(ContentDimenIds.topLeftRadius) : 0;
        float topRightRadius = topRight ? context.getResources().getDimension(ContentDimenIds.topRightRadius) : 0;
        float bottomRightRadius = bottomRight ? context.getResources().getDimension(ContentDimenIds.bottomRightRadius) : 0;

        float borderThickness = container.getResources().getDimension(ContentDimenIds.elementMargin);
        int borderColor = container.getResources().getColor(ColorIds.border);
        pictureLayout.setCornerRadii(bottomLeftRadius, topLeftRadius, topRightRadius, bottomRightRadius);
        pictureLayout.setRoundedEdges(bottomLeft, topLeft, topRight, bottomRight);
        pictureLayout.setBorderColor(borderColor);
        pictureLayout.setBorderWidth(borderThickness);

        // The loader takes priority; with neither a loader nor an action listener, the image view
        // is added without any image.
        if (imageLoader != null) {
            imageLoader.loadImage(imageView, element.getUrl());
        } else if (actionListener != null) {
            actionListener.onImageLoaded(imageView, element.getUrl());
        }
        applyElementLayout(element, pictureLayout);
        setContentDescriptionFor(imageView, context.getString(StringIds.imageDescription), element.getTitle(), element.getContentDescription());
        container.addView(pictureLayout);
    }

    /**
     * Adds a map inside a rounded, bordered frame set up the same way as images. The view is added
     * only when the inflated layout contains the map view. In that case the map is created,
     * configured asynchronously by `setupMap`, and sized on its first draw.
     */
    @Override
    public void visitMap(MapElement element) {
        ensureContainer();
        RoundedCornersLayout mapLayout = (RoundedCornersLayout) LayoutInflater.from(context).inflate(LayoutResIds.map, container, false);
        MapView mapView = mapLayout.findViewById(LayoutIds.map);

        boolean bottomLeft = element.bottom;
        boolean topLeft = element.left;
        boolean topRight = element.top;
        boolean bottomRight = element.right;

        float bottomLeftRadius = bottomLeft ? context.getResources().getDimension(ContentDimenIds.bottomLeftRadius) : 0;
        float topLeftRadius = topLeft ? context.getResources().getDimension(ContentDimenIds.topLeftRadius) : 0;
        float topRightRadius = topRight ? context.getResources().getDimension(ContentDimenIds.topRightRadius) : 0;
        float bottomRightRadius = bottomRight ? context.getResources().getDimension(ContentDimenIds.bottomRightRadius) : 0;

        float borderThickness = container.getResources().getDimension(ContentDimenIds.elementMargin);
        int borderColor = container.getResources().getColor(ColorIds.border);
        mapLayout.setCornerRadii(bottomLeftRadius, topLeftRadius, topRightRadius, bottomRightRadius);
        mapLayout.setRoundedEdges(bottomLeft, topLeft, topRight, bottomRight);
        mapLayout.setBorderColor(borderColor);
        mapLayout.setBorderWidth(borderThickness);

        if (mapView != null) {
            // A MapView must receive `onCreate` before `getMapAsync`. Passing null means there is
            // no saved map state to restore.
            mapView.onCreate(null);
            mapView.getMapAsync(googleMap -> setupMap(element, mapView, googleMap));

            LogSink.Logger.log("ViewBuilderVisitor", "onGlobalLayout: setting PreDraw listener ");
            // One-shot listener that sets the map's height to two thirds of its measured width,
            // for example 600 px for a 900 px width. Until the next layout pass, `getHeight` still
            // reports the old size.
            mapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    ViewGroup.LayoutParams params = mapView.getLayoutParams();
                    LogSink.Logger.log("ViewBuilderVisitor", "onGlobalLayout: map dimensions: Height= " + mapView.getHeight() + ", Width=" + mapView.getWidth());
                    params.height = mapView.getWidth() * 2 / 3;
                    LogSink.Logger.log("ViewBuilderVisitor", "onGlobalLayout: map dimensions (after change): Height= " + mapView.getHeight() + ", Width=" + mapView.getWidth());

                    mapView.setLayoutParams(params);

                    // Removing the listener keeps the resize to the first draw; returning true
                    // lets that draw go ahead.
                    mapView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

            setContentDescriptionFor(mapView, context.getString(StringIds.mapDescription), element.getTitle(), element.getContentDescription());
            container.addView(mapLayout);
        }
    }

    /**
     * Builds a horizontal or vertical LinearLayout and renders each child element into it. It then
     * adds separators and, for vertical layouts, child weights, and finally attaches the layout to
     * the enclosing container when there is one. The style must not be null, because it is
     * compared with `equals`.
     */
    @Override
    public void visitLayout(LayoutElement element) {
        LogSink.Logger.log("ViewBuilderVisitor", "Visited LayoutElement element");
        String style = element.getStyle();
        int layoutResource = element.isHorizontal() ? LayoutResIds.horizontalLayout : LayoutResIds.verticalLayout;
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating against a throwaway LinearLayout gives the new layout LinearLayout params,
        // which `applyMargins` relies on.
        LinearLayout internalLayout = (LinearLayout) inflater
                .inflate(layoutResource, new LinearLayout(context), false);

        ViewGroup prevContainer = container;
        if (container == null) {
            // At the root, a horizontal `dropShadow` layout gets the shadow drawable. Any other
            // style except `borderLess`, including a vertical `dropShadow`, gets the border
            // drawable.
            if (element.isHorizontal() && style.equals("dropShadow")) {
                internalLayout.setBackground(context.getResources().getDrawable(DrawableIds.dropShadow));
            } else if (!style.equals("borderLess")) {
                internalLayout.setBackground(context.getResources().getDrawable(DrawableIds.border));
            }
            container = internalLayout;
            applyDimensionFromResource(ContentDimenIds.containerScale);
        } else {
            // Nested layouts get the shadow or border only for those exact style names; any other
            // style keeps the inflated background.
            container = internalLayout;
            applyMargins(element, internalLayout);
            if (style.equals("dropShadow")) {
                internalLayout.setBackground(context.getResources().getDrawable(DrawableIds.dropShadow));
            } else if (style.equals("border")) {
                internalLayout.setBackground(context.getResources().getDrawable(DrawableIds.border));
            }
        }

        for (int i = 0; i < element.getElements().size(); i++) {
            QuickReplyElement item = element.getElements().get(i);
            // Borderless, drop-shadow and unspaced layouts clear every edge flag, so children get
            // no rounding and no edge margins.
            if (style.equals("borderLess") || style.equals("dropShadow") || !element.hasSpacing()) {
                item.setEdges(false, false, false, false);
            } else {
                setItemCorners(element, item, i, element.getElements().size());
            }
            LogSink.Logger.log("ViewBuilderVisitor", "ViewBuilderVisitorAccepting element. i = " + i + "Element type: " + item.getType());
            // Children render into `internalLayout`, because it is the current container at this
            // point; nested layouts and carousels swap and restore it themselves.
            item.render(this);
        }

        if (element.isHorizontal()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                // Borderless horizontal layouts get no separators; the loop only runs through the
                // children.
                if (style.equals("borderLess")) {
                    continue;
                }
                i = insertSpacerIfNeeded(inflater, i, false);
            }
        } else {
            // `i` walks the children including inserted separators, while `j` counts only rendered
            // elements, so each weight lines up with its element.
            for (int i = 0, j = 0; i < container.getChildCount(); i++, j++) {
                View childView = container.getChildAt(i);
                LinearLayout.LayoutParams buttonLayout = (LinearLayout.LayoutParams) childView.getLayoutParams();
                // Each weight is (100 − w)/100: weights [30, 70] give 0.7 and 0.3. Children beyond
                // the weight list, or all children when the list is empty, get weight 1.
                buttonLayout.weight = (element.getWeights().size() > 0 && j < element.getWeights().size()) ? (float) (100 - element.getWeights().get(j)) / 100 : 1;
                childView.setLayoutParams(buttonLayout);
                // Because `&&` binds tighter than `||`, separators appear either when there is no
                // style and spacing is on, or when any style other than `borderLess` is set.
                if (style.isEmpty() && element.hasSpacing() || !style.isEmpty() && !style.equals("borderLess")) {
                    i = insertSpacerIfNeeded(inflater, i, true);
                }
            }
        }


        // A nested layout is attached to its parent, which becomes the container again. At the
        // root, the new layout stays as the container.
        if (prevContainer != null) {
            prevContainer.addView(container);
            container = prevContainer;
        }

        // The accumulated description is applied to the container after the restore, so it lands
        // on the parent, or on this layout when it is the root.
        container.setContentDescription(contentDescription.toString());

    }

    /**
     * Fills a quick-replies control starting at index 0. The control becomes the root with the
     * wide-content scale only when no container exists yet. The action listener, when set, is told
     * that quick replies are shown in either case.
     */
    @Override
    public void visitQuickReplies(QuickRepliesModel element) {
        QuickRepliesControl control = (QuickRepliesControl) LayoutInflater.from(context)
                .inflate(LayoutResIds.quickReplies, new LinearLayout(context), false);

        control.setQuickReplies(element, 0, options, quickRepliesListener);

        if (container == null) {
            container = control;
            applyDimensionFromResource(ContentDimenIds.wideContentScale);
        }

        if (actionListener != null) {
            actionListener.onQuickRepliesShown();
        }
    }

    /**
     * Adds a text view whose background has the element color and selectively rounded corners, and
     * whose margins follow the edge flags. The layout-params cast requires the current container
     * to be a LinearLayout, as those made by `ensureContainer` and `visitLayout` are.
     */
    @Override
    public void visitText(TextElement element) {
        ensureContainer();
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(LayoutResIds.text, container, false);
        textView.setText(element.getText());
        float margin = container.getResources().getDimension(ContentDimenIds.elementMargin);

        // set corner radius of background drawable
        boolean bottomLeft = element.bottom;
        // A corner is rounded when the flags of its two adjacent edges are equal. With left=true
        // and bottom=true the bottom-left corner is rounded; with left=true and top=false the
        // top-left corner gets 0. Both flags false also rounds the corner.
        float bottomLeftRadius = bottomLeft == element.left ? context.getResources().getDimension(ContentDimenIds.bottomLeftRadius) : 0;

        boolean topLeft = element.left;
        float topLeftRadius = topLeft == element.top ? context.getResources().getDimension(ContentDimenIds.topLeftRadius) : 0;

        boolean topRight = element.top;
        float topRightRadius = topRight == element.right ? context.getResources().getDimension(ContentDimenIds.topRightRadius) : 0;

        boolean bottomRight = element.right;
        float bottomRightRadius = bottomRight == element.bottom ? context.getResources().getDimension(ContentDimenIds.bottomRightRadius) : 0;

        GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(context.getResources().getColor(ColorIds.elementBackground));
        drawable.setStroke(0, 0);
        // GradientDrawable expects the eight radii as x/y pairs in the order top-left, top-right,
        // bottom-right, bottom-left.
        drawable.setCornerRadii(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius});
        textView.setBackground(drawable);


        // set margins
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // Each flagged edge gets the element margin truncated to whole pixels, so 4.5 becomes 4;
        // unflagged edges get 0.
        textLayoutParams.setMargins(element.left ? (int) margin : 0, element.top ? (int) margin : 0, element.right ? (int) margin : 0, element.bottom ? (int) margin : 0);
        textView.setLayoutParams(textLayoutParams);

        // Runs after the edge margins, so text inside a `LayoutElement` ends up with the fixed 2
        // px margins instead.
        applyMargins(element, textView);

        applyTextStyle(textView, element.getStyle(), false);

        // Called before `addView` so it compares against the previous sibling, not against this
        // text view.
        adjustTextPadding(textView);

        setContentDescriptionFor(textView, context.getString(StringIds.textDescription), "", element.getContentDescription());
        container.addView(textView);
    }

    /**
     * Adds a button as a RelativeLayout whose background follows the same corner and margin rules
     * as text. Its inner text view is either underlined or given a button background. The outer
     * color is then applied for non-"button" types and the border for non-underlined buttons.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void visitButton(ButtonElement element) {
        ensureContainer();
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(LayoutResIds.button, container, false);
        TextView textView = buttonLayout.findViewById(LayoutIds.buttonText);
        float margin = container.getResources().getDimension(ContentDimenIds.elementMargin);

        // set corner radius of background drawable.
        boolean bottomLeft = element.bottom;
        float bottomLeftRadius = bottomLeft == element.left ? context.getResources().getDimension(ContentDimenIds.bottomLeftRadius) : 0;
        boolean topLeft = element.left;
        float topLeftRadius = topLeft == element.top ? context.getResources().getDimension(ContentDimenIds.topLeftRadius) : 0;
        boolean topRight = element.top;
        float topRightRadius = topRight == element.right ? context.getResources().getDimension(ContentDimenIds.topRightRadius) : 0;
        boolean bottomRight = element.right;
        float bottomRightRadius = bottomRight == element.bottom ? context.getResources().getDimension(ContentDimenIds.bottomRightRadius) : 0;

        // set margins
        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        buttonLayoutParams.setMargins(element.left ? (int) margin : 0, element.top ? (int) margin : 0, element.right ? (int) margin : 0, element.bottom ? (int) margin : 0);
        buttonLayout.setLayoutParams(buttonLayoutParams);


        GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.mutate();
        buttonDrawable.setShape(GradientDrawable.RECTANGLE);
        buttonDrawable.setColor(ContextCompat.getColor(context, ColorIds.elementBackground));
        buttonDrawable.setStroke(0, 0);
        buttonDrawable.setCornerRadii(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius});
        buttonLayout.setBackground(buttonDrawable);

        textView.setText(element.getLabel());

        // An empty GradientDrawable is the default, so `applyButtonStroke`'s cast still works when
        // no button drawable is chosen.
        Drawable textDrawable = new GradientDrawable();
        // An underlined text-type button gets only the underline paint flag and keeps the empty
        // background.
        if (element.isUnderlined() && element.getButtonType().equals("text")) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            // For other buttons, the button-background drawable is used when borders are enabled
            // by resource or the type is "button"; `applyButtonStroke` then requires that drawable
            // to be a GradientDrawable.
            if (container.getResources().getBoolean(BooleanIds.showButtonBorder) || element.getButtonType().equals("button")) {
                textDrawable = ContextCompat.getDrawable(context, DrawableIds.buttonBackground);
            }
        }
        textView.setBackground(textDrawable);

        BaseElement textStyle = element.getStyle();
        // Buttons of type "button" keep the element-background color set above; other types get
        // the style's background color.
        if (!element.getButtonType().equals("button")) {
            applyButtonBackground(buttonLayout, textStyle);
        }
        applyButtonStroke(textView, textStyle, element.isUnderlined());
        applyElementLayout(element, buttonLayout);
        setContentDescriptionFor(buttonLayout, "", element.getTitle(), element.getContentDescription());
        container.addView(buttonLayout);
    }

    /**
     * Returns the root built so far: the lazily made vertical root, a root layout, carousel or
     * quick-replies control, or null before anything is visited.
     */
    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Accessibility helper for the carousel pager. It scrolls a child into view when it gains
     * accessibility focus, and on the first such focus raises the offscreen page limit to the page
     * count.
     */
    private class CarouselAccessibilityDelegate extends View.AccessibilityDelegate {
        private final int pageCount;
        private boolean offscreenLimitSet;
        private final int screenWidth;

        CarouselAccessibilityDelegate(int pageCount) {
            this.pageCount = pageCount;
            this.offscreenLimitSet = false;
            // The screen width is read once from the system display metrics at construction, so
            // later size changes are not reflected.
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            int eventType = event.getEventType();

            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && host instanceof CustomViewPager) {
                CustomViewPager viewPager = (CustomViewPager) host;

                // Scroll the selected item into view.
                int viewPagerWidth = viewPager.getWidth();
                int left = child.getLeft();
                // Children after the first are shifted by the screen width minus the pager width.
                // For example, on a 1080 px screen with a 1000 px pager, a child at left 2000
                // scrolls to 1920; the first child, at left 0, scrolls to 0.
                int offset = left > 0 ? screenWidth - viewPagerWidth : 0;
                viewPager.scrollTo(left - offset, 0);

                // Keep every page loaded once accessibility focus first reaches the carousel.
                if (!offscreenLimitSet) {
                    viewPager.setOffscreenPageLimit(pageCount);
                    offscreenLimitSet = true;
                }
            }
            // The event is always passed to the default handling, so focus events still propagate
            // after the scroll.
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}

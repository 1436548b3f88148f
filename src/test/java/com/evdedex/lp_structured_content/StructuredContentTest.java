/*
 * Checks that structured-content JSON is parsed into a model and rendered through
 * ViewBuilderVisitor into Android views whose clicks, image loads and quick-reply events reach the
 * caller's listeners. Each test turns JSON into a view tree with build, finds views in it by type
 * and text, clicks them, and compares what the Recorder collected. A test that builds more than
 * once reuses one Recorder, so its lists keep growing in click order across builds.
 */
package com.evdedex.lp_structured_content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.lp_structured_content.model.content.Action;
import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.complex.LayoutElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.QuickRepliesModel;
import com.evdedex.lp_structured_content.ui.quickreplies.QuickRepliesControl;
import com.evdedex.lp_structured_content.ui.viewpager.CustomViewPager;
import com.evdedex.lp_structured_content.view.ContentOptions;
import com.evdedex.lp_structured_content.view.builder.ActionListener;
import com.evdedex.lp_structured_content.view.builder.QuickRepliesListener;
import com.evdedex.lp_structured_content.view.builder.ViewBuilderVisitor;
import com.google.android.gms.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StructuredContentTest {

    /** What the caller is told: each clicked action as "type text-or-intent-data", images, shown quick replies. */
    private static class Recorder implements ActionListener, QuickRepliesListener {
        final List<String> clicks = new ArrayList<>();
        final List<String> images = new ArrayList<>();
        JSONArray metadata;
        int quickRepliesShown;

        @Override
        public void onActionClick(List<Action> actions, JSONArray metadata) {
            for (Action action : actions) {
                // An action that carries an intent, such as link or navigate, is recorded by the
                // intent's data string, so a navigate action appears as a geo: URI. Any other
                // action is recorded by its text.
                clicks.add(action.getType() + " " + (action.getIntent() == null ? action.getText() : action.getIntent().getDataString()));
            }
            // Overwritten on every click, so only the latest click's metadata is kept, and it can
            // be null.
            this.metadata = metadata;
        }

        @Override
        public void loadImage(ImageView imageView, String url) {
            images.add(url);
        }

        /**
         * Paging events are ignored; no test checks them.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onQuickRepliesShown() {
            quickRepliesShown++;
        }
    }

    /**
     * The recorder serves as both the action listener and the quick-replies listener.
     * ContentParser.parse returns null for an unknown top-level type, so only parsable JSON can be
     * passed here, or render fails on null.
     */
    private static ViewGroup build(String json, Recorder recorder) throws Exception {
        ViewBuilderVisitor visitor = new ViewBuilderVisitor(RuntimeEnvironment.getApplication(), new ContentOptions(), recorder, recorder);
        ContentParser.parse(new JSONObject(json)).render(visitor);
        return visitor.getContainer();
    }

    /**
     * A depth-first, pre-order search that returns the first match. A null text matches any view
     * of the type. With a text, the view is cast to TextView, so the type must be TextView or a
     * subclass.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A button's label is a TextView inside the clickable view, so the click goes to the label's
     * parent.
     */
    private static void clickButton(View root, String label) {
        ((View) find(root, TextView.class, label).getParent()).performClick();
    }

    @Test
    public void cardButtonAndQuickReplyClicksDispatchTheirActions() throws Exception {
        Recorder recorder = new Recorder();
        ViewGroup card = build("""
                {"type": "vertical", "style": "border", "elements": [
                  {"type": "text", "text": "Pick a plan", "style": {"bold": true}},
                  {"type": "image", "url": "https://example.com/gold.png"},
                  {"type": "button", "title": "Gold", "click": {
                    "actions": [{"type": "publishText", "text": "gold"}], "metadata": [{"type": "ExternalId", "id": "g1"}]}}]}""", recorder);
        assertNotNull(find(card, TextView.class, "Pick a plan"));
        // The image URL reaches loadImage while the card is built, before any click.
        assertEquals(List.of("https://example.com/gold.png"), recorder.images);
        clickButton(card, "Gold");
        assertEquals(List.of("publishText gold"), recorder.clicks);
        assertEquals("g1", recorder.metadata.getJSONObject(0).getString("id"));

        // The same recorder is reused, so the later expected click list still begins with
        // "publishText gold".
        ViewGroup quickReplies = build("""
                {"type": "quickReplies", "itemsPerRow": 2, "replies": [
                  {"type": "button", "title": "Yes", "click": {"actions": [{"type": "publishText", "text": "yes"}]}},
                  {"type": "button", "title": "No", "click": {"actions": [{"type": "publishText", "text": "no"}]}},
                  {"type": "button", "title": "Later", "click": {"actions": [{"type": "publishText", "text": "later"}]}}]}""", recorder);
        assertTrue(quickReplies instanceof QuickRepliesControl);
        assertEquals(1, recorder.quickRepliesShown);
        // Three replies at two per row give two children in the replies layout: ceil(3 / 2) = 2.
        assertEquals(2, ((ViewGroup) quickReplies.findViewById(LayoutIds.quickRepliesLayout)).getChildCount());
        find(quickReplies, TextView.class, "No").performClick();
        assertEquals(List.of("publishText gold", "publishText no"), recorder.clicks);
    }

    @Test
    public void unknownElementTypesAndNonButtonRepliesAreLeftOut() throws Exception {
        // An unknown top-level type parses to null; it does not throw.
        assertNull(ContentParser.parse(new JSONObject("{\"type\": \"video\"}")));

        String layout = """
                {"type": "horizontal", "elements": [
                  {"type": "text", "text": "a"}, {"type": "video"}, "not an element", {"type": "button", "title": "b"}]}""";
        // Of the four entries, the unknown "video" and the bare string are dropped, which leaves
        // the text and the button.
        assertEquals(2, ((LayoutElement) ContentParser.parse(new JSONObject(layout))).getElements().size());
        ViewGroup view = build(layout, new Recorder());
        assertNotNull(find(view, TextView.class, "a"));
        // A button without a click block still renders its title.
        assertNotNull(find(view, TextView.class, "b"));

        QuickRepliesModel replies = (QuickRepliesModel) ContentParser.parse(new JSONObject("""
                {"type": "quickReplies", "replies": [{"type": "text", "text": "x"}, {"type": "button", "title": "y"}]}"""));
        assertEquals(1, replies.getElements().size());
        // A non-button reply is dropped, and a missing itemsPerRow gives one button per row.
        assertEquals(1, replies.getButtonsPerRow());
    }

    @Test
    public void carouselPagesBuildTheirCardsAndDispatchTheirClicks() throws Exception {
        Recorder recorder = new Recorder();
        ViewGroup view = build("""
                {"type": "carousel", "spacing": 8, "elements": [
                  {"type": "vertical", "elements": [{"type": "text", "text": "Paris"}, {"type": "map", "latitude": 48.85, "longitude": 2.35,
                    "click": {"actions": [{"type": "navigate", "latitude": 48.85, "longitude": 2.35}]}}]},
                  {"type": "unknown"},
                  {"type": "vertical", "elements": [{"type": "image", "url": "https://example.com/offer.png"},
                    {"type": "button", "title": "Open", "click": {"actions": [{"type": "link", "url": "https://example.com/offer"}]}}]}]}""", recorder);
        CustomViewPager pager = (CustomViewPager) view;
        // The unknown middle entry is dropped, so three entries give two pages.
        assertEquals(2, pager.getAdapter().getCount());

        // Pages are built through the adapter directly, without scrolling. Page 1 is built and
        // clicked before page 0, which fixes the order of the expected clicks.
        View second = (View) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(List.of("https://example.com/offer.png"), recorder.images);
        clickButton(second, "Open");
        View first = (View) pager.getAdapter().instantiateItem(pager, 0);
        assertNotNull(find(first, TextView.class, "Paris"));
        // The map view takes the click itself; it has no wrapping button.
        find(first, MapView.class, null).performClick();
        // Navigate to 48.85, 2.35 becomes "geo:48.85,2.35?q=48.85,2.35": the coordinates appear
        // both in the path and as the query.
        assertEquals(List.of("link https://example.com/offer", "navigate geo:48.85,2.35?q=48.85,2.35"), recorder.clicks);
    }

    @Test
    public void clickActionsKeepTheKnownTypesInOrderAndNoClickLeavesTheButtonInert() throws Exception {
        Recorder recorder = new Recorder();
        ViewGroup view = build("""
                {"type": "vertical", "elements": [
                  {"type": "button", "title": "All", "click": {"actions": [
                    {"type": "publishText", "text": "hi"}, {"type": "call", "phone": "1"},
                    {"type": "link", "url": "https://example.com"}, {"type": "navigate", "latitude": 1.5, "longitude": -2}]}},
                  {"type": "button", "title": "None"}]}""", recorder);
        clickButton(view, "All");
        // The "call" action produces no entry. A longitude of -2 is printed as -2.0, because it is
        // read as a double.
        assertEquals(List.of("publishText hi", "link https://example.com", "navigate geo:1.5,-2.0?q=1.5,-2.0"), recorder.clicks);
        // A click with no metadata passes null to the listener.
        assertNull(recorder.metadata);
        // A button without a click block gets no click listener at all.
        assertFalse(((View) find(view, TextView.class, "None").getParent()).hasOnClickListeners());
    }
}

/*
 * An ActionListener whose methods all do nothing, for callers that do not need its callbacks.
 * onImageLoaded is not overridden, so its default calls this empty loadImage and no image is ever
 * loaded.
 */
package com.evdedex.lp_structured_content.view.builder;

import android.widget.ImageView;

import com.evdedex.lp_structured_content.model.content.Action;

import org.json.JSONArray;

import java.util.List;

/**
 * An action listener that does nothing.
 */
public class NoOpActionListener implements ActionListener {
    @Override
    public void onActionClick(List<Action> actions, JSONArray metadata) {
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onQuickRepliesShown() {
    }
}

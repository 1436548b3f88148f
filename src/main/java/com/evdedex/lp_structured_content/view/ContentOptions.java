package com.evdedex.lp_structured_content.view;

/**
 * The caller's options for building structured content. The builders hand them on to carousel
 * pages and quick replies; none is read yet.
 */
public class ContentOptions {
}

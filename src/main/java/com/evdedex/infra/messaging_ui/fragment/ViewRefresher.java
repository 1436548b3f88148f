/*
 * Package-private single-method contract: refresh, taking no arguments and returning nothing.
 */
package com.evdedex.infra.messaging_ui.fragment;

interface ViewRefresher {
    void refresh();
}

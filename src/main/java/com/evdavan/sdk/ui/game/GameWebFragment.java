package com.evdavan.sdk.ui.game;

/**
 * The big-R service page: the same web page screen as GameSupportWebviewFragment, opened under
 * its own name from the big-R entry.
 */
public class GameWebFragment extends GameSupportWebviewFragment {
}

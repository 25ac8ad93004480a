// Stand-in for com.yuyakaido card-stack-view (not served here): whether the top card may be swiped by code, by hand, or both.
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None;

    boolean canSwipeManually() {
        return this == AutomaticAndManual || this == Manual;
    }
}

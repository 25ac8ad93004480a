// Stand-in for com.yuyakaido card-stack-view (not served here): the side the cards under the top one peek out from.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None, Top, TopAndLeft, TopAndRight, Bottom, BottomAndLeft, BottomAndRight, Left, Right
}

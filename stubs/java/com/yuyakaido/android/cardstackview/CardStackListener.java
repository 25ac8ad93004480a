// Stand-in for com.yuyakaido card-stack-view (not served here): told when the top card has been swiped away.
package com.yuyakaido.android.cardstackview;

public interface CardStackListener {
    void onCardSwiped(Direction direction);

    CardStackListener DEFAULT = direction -> { };
}

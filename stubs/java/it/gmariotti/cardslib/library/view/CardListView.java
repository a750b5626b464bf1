// Stand-in for the cardslib CardListView: a plain ListView of cards.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CardListView extends ListView {
    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

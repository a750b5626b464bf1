// Stand-in for the cardslib CardArrayAdapter: one built card view per Card of the list.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).buildView();
    }
}

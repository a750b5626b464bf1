// Stand-in for the cardslib CardExpand: a text shown under the card while its header's expand
// button is open.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class CardExpand {

    private final Context context;
    private String title;

    public CardExpand(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    TextView buildView() {
        TextView view = new TextView(context);
        view.setText(title);
        view.setVisibility(View.GONE);
        return view;
    }
}

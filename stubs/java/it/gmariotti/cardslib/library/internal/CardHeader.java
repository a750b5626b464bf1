// Stand-in for the cardslib CardHeader: the card's title and a button that shows or hides the
// card's expand area.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardHeader {

    private final Context context;
    private String title;
    private boolean buttonExpandVisible;

    public CardHeader(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonExpandVisible(boolean visible) {
        this.buttonExpandVisible = visible;
    }

    View buildView(final TextView expandView) {
        LinearLayout row = new LinearLayout(context);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (buttonExpandVisible && expandView != null) {
            // cardslib uses an animated arrow image button; this stub adds a text button whose
            // label flips as it shows or hides the expand text.
            final Button button = new Button(context);
            button.setText("展开");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean open = expandView.getVisibility() != View.VISIBLE;
                    expandView.setVisibility(open ? View.VISIBLE : View.GONE);
                    button.setText(open ? "收起" : "展开");
                }
            });
            row.addView(button);
        }
        return row;
    }
}

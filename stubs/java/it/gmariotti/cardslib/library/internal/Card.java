// Stand-in for the cardslib Card, which no registry serves at this API: a card built of an
// optional header, an optional thumbnail beside the inner layout, and an optional expand area.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Card {

    protected Context mContext;
    private final int innerLayout;
    private CardHeader header;
    private CardExpand expand;
    private CardThumbnail thumbnail;

    public Card(Context context, int innerLayout) {
        this.mContext = context;
        this.innerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader header) {
        this.header = header;
    }

    public void addCardExpand(CardExpand expand) {
        this.expand = expand;
    }

    public void addCardThumbnail(CardThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** Binds the inner layout's views; called each time the card's view is built. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    View buildView() {
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(mContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        TextView expandView = expand == null ? null : expand.buildView();
        if (header != null) card.addView(header.buildView(expandView));
        LinearLayout body = new LinearLayout(mContext);
        if (thumbnail != null) body.addView(thumbnail.buildView());
        View inner = LayoutInflater.from(mContext).inflate(innerLayout, body, false);
        body.addView(inner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(body);
        if (expandView != null) card.addView(expandView);
        setupInnerViewElements(card, inner);
        return card;
    }
}

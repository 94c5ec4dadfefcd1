package ru.tormeto.voicelog.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Click handler for one insight card. It keeps the values captured at bind time and passes them,
 * with the clicked view, to InsightsActivity.selectDigestTab.
 */
public final class DigestTabClickListener implements View.OnClickListener {
    public final InsightsActivity activity;
    public final state.InsightsState cardState;
    public final ArrayList cards;
    public final List items;
    public final int position;

    /**
     * The argument order here differs from the order handed on in onClick.
     */
    public DigestTabClickListener(state.InsightsState cardState, List items, int position, ArrayList cards, InsightsActivity activity) {
        this.cardState = cardState;
        this.items = items;
        this.position = position;
        this.cards = cards;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        InsightsActivity.selectDigestTab(this.cardState, this.items, this.position, this.cards, this.activity, view);
    }
}

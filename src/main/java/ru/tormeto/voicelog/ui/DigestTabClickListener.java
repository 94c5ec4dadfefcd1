package ru.tormeto.voicelog.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Click handler for one digest tab. It keeps the values captured at bind time and passes them,
 * with the clicked view, to InsightsActivity.selectDigestTab.
 */
public final class DigestTabClickListener implements View.OnClickListener {
    public final InsightsActivity activity;
    public final state.InsightsState state;
    public final ArrayList tabs;
    public final List periods;
    public final int position;

    public DigestTabClickListener(state.InsightsState state, List periods, int position, ArrayList tabs, InsightsActivity activity) {
        this.state = state;
        this.periods = periods;
        this.position = position;
        this.tabs = tabs;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        InsightsActivity.selectDigestTab(this.state, this.periods, this.position, this.tabs, this.activity, view);
    }
}

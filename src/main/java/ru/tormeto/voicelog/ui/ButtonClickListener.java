package ru.tormeto.voicelog.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Click handler whose constructor sets kind together with the field types that kind expects, so
 * the casts in onClick only hold for objects built here.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final LinearLayout container;
    public final Object data;
    // Selects which handler runs.
    public final int kind;
    public final Object owner;
    public final TextView view;

    /**
     * Kind 0 takes a button, a layout, an InsightsActivity owner and InsightsState data, and
     * generates a digest on click.
     */
    public ButtonClickListener(MaterialButton materialButton, LinearLayout linearLayout, InsightsActivity insightsActivity, state.InsightsState insightsState) {
        this.kind = 0;
        this.view = materialButton;
        this.container = linearLayout;
        this.owner = insightsActivity;
        this.data = insightsState;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                InsightsActivity.generateDigest((MaterialButton) this.view, this.container, (InsightsActivity) this.owner, (state.InsightsState) this.data, view);
                return;
        }
    }
}

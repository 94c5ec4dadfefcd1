package ru.tormeto.voicelog.ui;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Deferred delete action for one insight item. Everything the delete needs is captured at
 * construction, so invoke takes no arguments and returns whatever runDeleteInsight returns.
 */
public final class InsightItemSupplier implements functions.ResultSupplier {
    public final LinearLayout container;
    public final Context context;
    public final SettingsActivity.SettingsFragment fragment;
    public final SettingsActivity.SettingsFragment.InsightItem item;
    public final List items;

    public InsightItemSupplier(SettingsActivity.SettingsFragment settingsFragment, SettingsActivity.SettingsFragment.InsightItem insightItem, List list, LinearLayout linearLayout, Context context) {
        this.fragment = settingsFragment;
        this.item = insightItem;
        this.items = list;
        this.container = linearLayout;
        this.context = context;
    }

    @Override // functions.ResultSupplier
    public final Object invoke() {
        SettingsActivity.SettingsFragment.InsightItem insightItem = this.item;
        List list = this.items;
        return SettingsActivity.SettingsFragment.runDeleteInsight(this.fragment, insightItem, list, this.container, this.context);
    }
}

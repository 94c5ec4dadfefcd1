/*
 * Inflates or wraps the activity_insights layout and exposes its LinearLayout root plus eleven
 * required children as final public fields. The inflate overloads delegate to bind, which resolves
 * each child by ID in a fixed order and constructs the object only when none is missing. The first
 * absent ID is turned into a NullPointerException message through the root's resources. The root
 * must itself be a LinearLayout, or the cast at construction fails.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import ru.tormeto.voicelog.R;

public final class ActivityInsightsBinding {
  /**
   * Returned by both getRoot and getRootLayout; the two differ only in declared type.
   */
  private final LinearLayout rootView;

  public final MaterialButton btnAnalyze;

  public final ImageButton btnBack;

  /**
   * Declared as a TextView rather than a button type, so the lookup succeeds for any TextView
   * subclass placed under this ID.
   */
  public final TextView btnDigest;

  public final ImageButton btnEntities;

  public final ImageButton btnNextMonth;

  public final ImageButton btnPrevMonth;

  public final RecyclerView calendarGrid;

  public final ProgressBar progressBar;

  /**
   * A LinearLayout nested inside the root, distinct from rootView.
   */
  public final LinearLayout summaryContainer;

  public final TextView tvEmpty;

  public final TextView tvMonthTitle;

  /**
   * Only bind calls this, so each parameter has already passed its null check.
   */
  private ActivityInsightsBinding(LinearLayout rootView, MaterialButton btnAnalyze,
      ImageButton btnBack, TextView btnDigest, ImageButton btnEntities,
      ImageButton btnNextMonth, ImageButton btnPrevMonth,
      RecyclerView calendarGrid, ProgressBar progressBar,
      LinearLayout summaryContainer, TextView tvEmpty,
      TextView tvMonthTitle) {
    this.rootView = rootView;
    this.btnAnalyze = btnAnalyze;
    this.btnBack = btnBack;
    this.btnDigest = btnDigest;
    this.btnEntities = btnEntities;
    this.btnNextMonth = btnNextMonth;
    this.btnPrevMonth = btnPrevMonth;
    this.calendarGrid = calendarGrid;
    this.progressBar = progressBar;
    this.summaryContainer = summaryContainer;
    this.tvEmpty = tvEmpty;
    this.tvMonthTitle = tvMonthTitle;
  }

  /**
   * Widens the root to View for callers that need only the generic type.
   */
  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root receives no container layout params and is not attached
   * anywhere.
   */
  public static ActivityInsightsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityInsightsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attach stays false; the explicit addView below does
    // the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_insights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityInsightsBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Eleven lookups, each able to break out early; a break jumps past the return to the throw
    // with id still set to the failing ID, and later IDs are never looked up.
    missingId: {
      id = R.id.btnAnalyze;
      MaterialButton btnAnalyze = ViewBindings.findChildViewById(rootView, id);
      if (btnAnalyze == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDigest;
      TextView btnDigest = ViewBindings.findChildViewById(rootView, id);
      if (btnDigest == null) {
        break missingId;
      }

      id = R.id.btnEntities;
      ImageButton btnEntities = ViewBindings.findChildViewById(rootView, id);
      if (btnEntities == null) {
        break missingId;
      }

      id = R.id.btnNextMonth;
      ImageButton btnNextMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnNextMonth == null) {
        break missingId;
      }

      id = R.id.btnPrevMonth;
      ImageButton btnPrevMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevMonth == null) {
        break missingId;
      }

      id = R.id.calendarGrid;
      RecyclerView calendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (calendarGrid == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.summaryContainer;
      LinearLayout summaryContainer = ViewBindings.findChildViewById(rootView, id);
      if (summaryContainer == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvMonthTitle;
      TextView tvMonthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthTitle == null) {
        break missingId;
      }

      // The root is cast only here, so a non-LinearLayout root throws ClassCastException after
      // every child was found.
      return new ActivityInsightsBinding((LinearLayout) rootView, btnAnalyze, btnBack, btnDigest,
          btnEntities, btnNextMonth, btnPrevMonth, calendarGrid, progressBar, summaryContainer,
          tvEmpty, tvMonthTitle);
    }
    // Builds a readable package:type/entry name from the numeric id left by the failed step.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

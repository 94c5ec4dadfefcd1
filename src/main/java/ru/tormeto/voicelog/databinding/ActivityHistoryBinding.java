/*
 * Inflates or wraps the activity_history layout and keeps typed references to its LinearLayout
 * root and eight required child views. Both inflate overloads end in bind, which looks up each
 * child by ID and calls the private constructor only after all eight are found. So every instance
 * holds non-null references. A missing child aborts with a NullPointerException that names its ID.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.tormeto.voicelog.R;

public final class ActivityHistoryBinding {
  /**
   * Same object that bind received; getRoot and getRootLayout both return it.
   */
  private final LinearLayout rootView;

  public final ImageButton btnBack;

  public final Button filterAll;

  public final Button filterCall;

  public final Button filterMic;

  public final ProgressBar progressBar;

  public final RecyclerView recyclerView;

  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tvEmpty;

  /**
   * Private, so bind is the only way to build an instance, and bind has already null-checked each
   * argument.
   */
  private ActivityHistoryBinding(LinearLayout rootView, ImageButton btnBack,
      Button filterAll, Button filterCall, Button filterMic,
      ProgressBar progressBar, RecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh, TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.filterAll = filterAll;
    this.filterCall = filterCall;
    this.filterMic = filterMic;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the inflated root gets no layout params from a
   * container.
   */
  public static ActivityHistoryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityHistoryBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and calls addView itself, but still passes the parent so the root
    // can take layout params from it; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityHistoryBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labelled block, which skips the return and leaves id
    // holding the ID that failed; lookups run in the listed order, so if filterCall and tvEmpty
    // are both missing, the message names filterCall.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.filterAll;
      Button filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filterCall;
      Button filterCall = ViewBindings.findChildViewById(rootView, id);
      if (filterCall == null) {
        break missingId;
      }

      id = R.id.filterMic;
      Button filterMic = ViewBindings.findChildViewById(rootView, id);
      if (filterMic == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the root is not a LinearLayout, even after all
      // eight lookups succeed.
      return new ActivityHistoryBinding((LinearLayout) rootView, btnBack, filterAll, filterCall,
          filterMic, progressBar, recyclerView, swipeRefresh, tvEmpty);
    }
    // getResourceName gives a package:type/entry string, for example one ending in id/btnBack when
    // the first lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

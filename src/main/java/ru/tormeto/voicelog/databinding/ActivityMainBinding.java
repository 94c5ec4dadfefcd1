/*
 * Inflates or wraps the activity_main layout and exposes its LinearLayout root and ten required
 * children as typed final fields. Each inflate path ends in bind, which searches for the children
 * one ID at a time in a fixed order. It builds the object only when all are present, so no field
 * is null. The first missing ID is reported as a NullPointerException carrying its resource name.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import ru.tormeto.voicelog.R;

public final class ActivityMainBinding {
  /**
   * Kept private; getRoot and getRootLayout hand out the same instance.
   */
  private final LinearLayout rootView;

  public final MaterialButton btnHistory;

  public final MaterialButton btnInsights;

  public final MaterialButton btnRecord;

  public final MaterialButton btnSaveLast;

  public final MaterialButton btnSearch;

  public final ImageButton btnSettings;

  /**
   * Typed as plain View, so the lookup accepts any widget carrying this ID.
   */
  public final View recordingRing;

  /**
   * A RelativeLayout inside the root, separate from rootView.
   */
  public final RelativeLayout topBar;

  public final TextView tvStatus;

  public final TextView tvStatusLabel;

  /**
   * Private so that only bind, which has checked every argument for null, creates instances.
   */
  private ActivityMainBinding(LinearLayout rootView, MaterialButton btnHistory,
      MaterialButton btnInsights, MaterialButton btnRecord,
      MaterialButton btnSaveLast, MaterialButton btnSearch,
      ImageButton btnSettings, View recordingRing,
      RelativeLayout topBar, TextView tvStatus,
      TextView tvStatusLabel) {
    this.rootView = rootView;
    this.btnHistory = btnHistory;
    this.btnInsights = btnInsights;
    this.btnRecord = btnRecord;
    this.btnSaveLast = btnSaveLast;
    this.btnSearch = btnSearch;
    this.btnSettings = btnSettings;
    this.recordingRing = recordingRing;
    this.topBar = topBar;
    this.tvStatus = tvStatus;
    this.tvStatusLabel = tvStatusLabel;
  }

  /**
   * Same object as getRootLayout, declared as View.
   */
  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * With no parent, the root is neither attached nor given container layout params.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; the parent only informs layout params, and the addView below
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Any failed lookup breaks out with id still holding that ID; the order is fixed, so if both
    // btnSearch and tvStatus are missing, btnSearch is reported and tvStatus is never searched.
    missingId: {
      id = R.id.btnHistory;
      MaterialButton btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnInsights;
      MaterialButton btnInsights = ViewBindings.findChildViewById(rootView, id);
      if (btnInsights == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnSaveLast;
      MaterialButton btnSaveLast = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLast == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.recordingRing;
      View recordingRing = ViewBindings.findChildViewById(rootView, id);
      if (recordingRing == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusLabel;
      TextView tvStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusLabel == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here; any other root type throws ClassCastException even
      // though every child matched.
      return new ActivityMainBinding((LinearLayout) rootView, btnHistory, btnInsights, btnRecord,
          btnSaveLast, btnSearch, btnSettings, recordingRing, topBar, tvStatus, tvStatusLabel);
    }
    // Converts the failing numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or wraps the activity_search layout and binds its LinearLayout root to sixteen required
 * children: buttons, cards, an input field, a scroll area and several text views. Both inflate
 * overloads pass the inflated root to bind. bind looks up each child by ID in a fixed order and
 * constructs the object only if all are found. The first missing child stops the lookups and
 * raises a NullPointerException with that ID's resource name. The root must be a LinearLayout for
 * the final cast to succeed.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import ru.tormeto.voicelog.R;

public final class ActivitySearchBinding {
  /**
   * Same view that was passed to bind; exposed through getRoot and getRootLayout.
   */
  private final LinearLayout rootView;

  public final ImageButton btnBack;

  public final ImageButton btnSearch;

  public final ImageButton btnVoice;

  /**
   * cardError and cardResult are separate MaterialCardView instances, each resolved by its own ID.
   */
  public final MaterialCardView cardError;

  public final MaterialCardView cardResult;

  /**
   * Declared as EditText, so the lookup succeeds for any EditText subclass placed under this ID.
   */
  public final EditText etSearchQuery;

  public final LinearLayout layoutMeta;

  public final ProgressBar progressBar;

  public final ScrollView scrollResult;

  public final TextView tvAnswer;

  public final TextView tvEmpty;

  public final TextView tvError;

  public final TextView tvMetaCost;

  public final TextView tvMetaCount;

  public final TextView tvMetaDate;

  public final TextView tvVoiceStatus;

  /**
   * Private; bind is the sole caller and passes only references it has checked for null.
   */
  private ActivitySearchBinding(LinearLayout rootView, ImageButton btnBack,
      ImageButton btnSearch, ImageButton btnVoice,
      MaterialCardView cardError, MaterialCardView cardResult,
      EditText etSearchQuery, LinearLayout layoutMeta,
      ProgressBar progressBar, ScrollView scrollResult, TextView tvAnswer,
      TextView tvEmpty, TextView tvError, TextView tvMetaCost,
      TextView tvMetaCount, TextView tvMetaDate,
      TextView tvVoiceStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSearch = btnSearch;
    this.btnVoice = btnVoice;
    this.cardError = cardError;
    this.cardResult = cardResult;
    this.etSearchQuery = etSearchQuery;
    this.layoutMeta = layoutMeta;
    this.progressBar = progressBar;
    this.scrollResult = scrollResult;
    this.tvAnswer = tvAnswer;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
    this.tvMetaCost = tvMetaCost;
    this.tvMetaCount = tvMetaCount;
    this.tvMetaDate = tvMetaDate;
    this.tvVoiceStatus = tvVoiceStatus;
  }

  /**
   * Returns the root typed as View; the object is the same one getRootLayout returns.
   */
  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflated root is detached and has no container layout params.
   */
  public static ActivitySearchBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySearchBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout params while attach stays false; when attachToParent is
    // true the parent must be non-null for addView below.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySearchBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Sixteen lookups, each able to break early; if etSearchQuery is missing, id stays at
    // R.id.etSearchQuery, none of the ten later IDs are searched, and control reaches the throw.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      ImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.cardError;
      MaterialCardView cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

      id = R.id.cardResult;
      MaterialCardView cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.etSearchQuery;
      EditText etSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (etSearchQuery == null) {
        break missingId;
      }

      id = R.id.layoutMeta;
      LinearLayout layoutMeta = ViewBindings.findChildViewById(rootView, id);
      if (layoutMeta == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scrollResult;
      ScrollView scrollResult = ViewBindings.findChildViewById(rootView, id);
      if (scrollResult == null) {
        break missingId;
      }

      id = R.id.tvAnswer;
      TextView tvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvMetaCost;
      TextView tvMetaCost = ViewBindings.findChildViewById(rootView, id);
      if (tvMetaCost == null) {
        break missingId;
      }

      id = R.id.tvMetaCount;
      TextView tvMetaCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMetaCount == null) {
        break missingId;
      }

      id = R.id.tvMetaDate;
      TextView tvMetaDate = ViewBindings.findChildViewById(rootView, id);
      if (tvMetaDate == null) {
        break missingId;
      }

      id = R.id.tvVoiceStatus;
      TextView tvVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceStatus == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException only after all
      // sixteen children were found.
      return new ActivitySearchBinding((LinearLayout) rootView, btnBack, btnSearch, btnVoice,
          cardError, cardResult, etSearchQuery, layoutMeta, progressBar, scrollResult, tvAnswer,
          tvEmpty, tvError, tvMetaCost, tvMetaCount, tvMetaDate, tvVoiceStatus);
    }
    // The resource name makes the message identify the child instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

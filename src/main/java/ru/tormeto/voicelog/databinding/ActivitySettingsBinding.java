/*
 * Inflates or wraps the activity_settings layout, whose FrameLayout root also serves as the
 * settings container. bind performs no child lookups. It checks only that the root is non-null and
 * castable to FrameLayout.
 */
package ru.tormeto.voicelog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.tormeto.voicelog.R;

public final class ActivitySettingsBinding {
  private final FrameLayout rootView;

  /**
   * Holds the same object as rootView.
   */
  public final FrameLayout settingsContainer;

  private ActivitySettingsBinding(FrameLayout rootView,
      FrameLayout settingsContainer) {
    this.rootView = rootView;
    this.settingsContainer = settingsContainer;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public FrameLayout getRootLayout() {
    return rootView;
  }

  public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySettingsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySettingsBinding bind(View rootView) {
    // Explicit null check, because no ID lookup follows to fail on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view itself is the settings container.
    FrameLayout settingsContainer = (FrameLayout) rootView;

    // Both fields refer to the one root object; a root of another type throws ClassCastException
    // at the casts.
    return new ActivitySettingsBinding((FrameLayout) rootView, settingsContainer);
  }
}

/*
 * Inflates or wraps the activity_telegram_auth layout and exposes its FrameLayout root, a
 * LinearLayout overlay and a WebView. Both inflate overloads delegate to bind, which resolves the
 * overlay first and then the WebView. It throws a NullPointerException naming whichever ID is
 * missing first, so a returned instance always has both children.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.tormeto.voicelog.R;

public final class ActivityTelegramAuthBinding {
  private final FrameLayout rootView;

  public final LinearLayout telegramAuthLoadingOverlay;

  public final WebView webViewTelegramAuth;

  /**
   * Private; reached only after bind has found both children.
   */
  private ActivityTelegramAuthBinding(FrameLayout rootView,
      LinearLayout telegramAuthLoadingOverlay, WebView webViewTelegramAuth) {
    this.rootView = rootView;
    this.telegramAuthLoadingOverlay = telegramAuthLoadingOverlay;
    this.webViewTelegramAuth = webViewTelegramAuth;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public FrameLayout getRootLayout() {
    return rootView;
  }

  public static ActivityTelegramAuthBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityTelegramAuthBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params; the root is added below, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_telegram_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityTelegramAuthBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // If the overlay is missing, id stays at R.id.telegramAuthLoadingOverlay and the WebView is
    // never looked up.
    missingId: {
      id = R.id.telegramAuthLoadingOverlay;
      LinearLayout telegramAuthLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (telegramAuthLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.webViewTelegramAuth;
      WebView webViewTelegramAuth = ViewBindings.findChildViewById(rootView, id);
      if (webViewTelegramAuth == null) {
        break missingId;
      }

      // The root is cast to FrameLayout here; a different root type throws ClassCastException.
      return new ActivityTelegramAuthBinding((FrameLayout) rootView, telegramAuthLoadingOverlay,
          webViewTelegramAuth);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

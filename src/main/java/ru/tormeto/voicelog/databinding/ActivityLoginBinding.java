/*
 * Inflates or wraps the activity_login layout and binds its LinearLayout root and three required
 * buttons. inflate delegates to bind, which looks up btnGoogle, btnTelegram and btnYandex in that
 * order and throws a NullPointerException naming the first one missing.
 */
package ru.tormeto.voicelog.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.tormeto.voicelog.R;

public final class ActivityLoginBinding {
  private final LinearLayout rootView;

  public final Button btnGoogle;

  public final Button btnTelegram;

  public final Button btnYandex;

  /**
   * Reached only from bind, after all three buttons were found.
   */
  private ActivityLoginBinding(LinearLayout rootView, Button btnGoogle,
      Button btnTelegram, Button btnYandex) {
    this.rootView = rootView;
    this.btnGoogle = btnGoogle;
    this.btnTelegram = btnTelegram;
    this.btnYandex = btnYandex;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityLoginBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching happens below through addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityLoginBinding bind(View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // If btnTelegram is absent, id stays at R.id.btnTelegram, the break skips the return, and
    // btnYandex is never looked up.
    missingId: {
      id = R.id.btnGoogle;
      Button btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      Button btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btnYandex;
      Button btnYandex = ViewBindings.findChildViewById(rootView, id);
      if (btnYandex == null) {
        break missingId;
      }

      return new ActivityLoginBinding((LinearLayout) rootView, btnGoogle, btnTelegram, btnYandex);
    }
    // The resource name replaces the bare integer ID in the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

package ru.tormeto.voicelog.ui;

import android.content.DialogInterface;

/**
 * Dialog click listener that saves the fragment's current entities to the server, whichever button
 * was pressed.
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity.SettingsFragment fragment;

    public SettingsDialogClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Entities are read when the button is clicked, not when the listener is built, so edits
        // made while the dialog is open are included.
        this.fragment.saveEntitiesToServer(this.fragment.getCurrentEntities());
    }
}

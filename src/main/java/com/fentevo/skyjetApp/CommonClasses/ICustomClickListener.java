package com.fentevo.skyjetApp.CommonClasses;

/**
 * Callback for a button of a dialog shown by AlertDialogManager.
 */
public interface ICustomClickListener {
    void onClick();
}

/*
 * Callback for when a File is selected or removed.
 */
package com.pelnolix.listeners;

import com.pelnolix.commonutils.models.File;

public interface FileListener {
    public void onFileSelected(File file);
    public void onFileRemoved(File file);
}

/*
 * Single-method callback whose implementer receives the Version object describing that newer
 * release.
 */
package com.pelnolix.fragments;

import com.pelnolix.commonutils.models.Version;

/**
 * Told of a version newer than the installed one.
 */
public interface OnVersionAvailableListener {
    void onVersionAvailable(Version version);
}

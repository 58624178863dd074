/*
 * Version check result: version string, latest flag, description and link.
 */
package com.pelnolix.commonutils.models;

public class Version {
    public String description;
    public boolean isLatestVersion;
    public String version;
    public String link;
}

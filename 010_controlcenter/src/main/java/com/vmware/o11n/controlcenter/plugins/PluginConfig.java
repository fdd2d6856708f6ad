/*
 * Plain mutable holder of one plugin's build number, enabled flag, href and version, each read and
 * written through a getter and setter pair with no checks or side effects. A new instance starts
 * disabled with null strings.
 */
package com.vmware.o11n.controlcenter.plugins;

public class PluginConfig {
    private String buildNumber;
    private boolean enabled;
    private String href;
    private String version;

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

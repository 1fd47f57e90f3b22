/*
 * Carries one optional setting, an alternate image URL, which the nested Builder collects and
 * passes straight to the private constructor.
 */
package de.pelrivo.webapp.library.datasources;

import org.apache.commons.lang3.StringUtils;

public class AppBaseConfig {

    public String altImgUrl;

    private AppBaseConfig(String altImgUrl) {
        this.altImgUrl = altImgUrl;
    }

    /**
     * False for both null and an empty string.
     */
    public boolean hasAltImgUrl() {
        return StringUtils.isNotEmpty(altImgUrl);
    }

    public static class Builder {

        private String altImgUrl;

        public Builder setAltImgUrl(String altImgUrl) {
            this.altImgUrl = altImgUrl;
            return this;
        }

        public AppBaseConfig build() {
            return new AppBaseConfig(altImgUrl);
        }

    }

}

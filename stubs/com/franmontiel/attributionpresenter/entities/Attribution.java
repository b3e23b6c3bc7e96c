// Stand-in for AttributionPresenter's Attribution (com.franmontiel.attributionpresenter.entities.Attribution), which is
// not served (JitPack only): a library name with its copyright notices, licences and website.
package com.franmontiel.attributionpresenter.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Attribution {

    private final String name;
    private final List<String> copyrightNotices;
    private final List<License> licenses;
    private final String website;

    Attribution(String name, List<String> copyrightNotices, List<License> licenses, String website) {
        this.name = name;
        this.copyrightNotices = Collections.unmodifiableList(copyrightNotices);
        this.licenses = Collections.unmodifiableList(licenses);
        this.website = website;
    }

    public String getName() {
        return name;
    }

    public List<String> getCopyrightNotices() {
        return copyrightNotices;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    public String getWebsite() {
        return website;
    }

    public static class Builder {
        private final String name;
        private final List<String> copyrightNotices = new ArrayList<>();
        private final List<License> licenses = new ArrayList<>();
        private String website;

        public Builder(String name) {
            this.name = name;
        }

        public Builder addCopyrightNotice(String copyrightNotice) {
            copyrightNotices.add(copyrightNotice);
            return this;
        }

        public Builder addLicense(License license) {
            licenses.add(license);
            return this;
        }

        public Builder setWebsite(String website) {
            this.website = website;
            return this;
        }

        public Attribution build() {
            return new Attribution(name, new ArrayList<>(copyrightNotices), new ArrayList<>(licenses), website);
        }
    }
}

// Stand-in for AttributionPresenter's License (com.franmontiel.attributionpresenter.entities.License), which is not served
// (JitPack only). Only the licences the app and its Library list use.
package com.franmontiel.attributionpresenter.entities;

public enum License {
    APACHE("Apache Version 2.0", "http://www.apache.org/licenses/LICENSE-2.0"),
    MIT("MIT License", "https://opensource.org/licenses/MIT"),
    LGPL_2_1("GNU Lesser General Public License 2.1", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html");

    private final String name;
    private final String licenseUrl;

    License(String name, String licenseUrl) {
        this.name = name;
        this.licenseUrl = licenseUrl;
    }

    public String getName() {
        return name;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}

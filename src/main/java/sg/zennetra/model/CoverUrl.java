/*
 * Plain cover image record holding url, cdn and urlPattern strings; the fields are public, and the
 * accessors read and write them directly with no checks.
 */
package sg.zennetra.model;

public class CoverUrl extends BaseModel {
    public String url;
    public String cdn;
    public String urlPattern;

    public void setUrl(String value) {
        url = value;
    }

    public String getUrl() {
        return url;
    }

    public void setCdn(String s) {
        cdn = s;
    }

    public String getCdn() {
        return cdn;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }
}

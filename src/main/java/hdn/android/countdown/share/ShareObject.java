/*
 * A mutable value holder for one share: the message text, the target app's package name, a link
 * and a screenshot link, each with a getter and setter. A nested Builder collects the same four
 * values and creates the holder in one call.
 */
package hdn.android.countdown.share;

public class ShareObject {

  private String message;
  private String link;
  private String screenShotLink;
  private String shareAppPackage;

  /**
   * Parameters come in the order message, package, link, screenshot link, which differs from the
   * field order, so positional calls must follow this signature.
   */
  public ShareObject(String message, String shareAppPackage, String link, String screenShotLink) {
    this.message = message;
    this.shareAppPackage = shareAppPackage;
    this.link = link;
    this.screenShotLink = screenShotLink;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getShareAppPackage() {
    return shareAppPackage;
  }

  public void setShareAppPackage(String shareAppPackage) {
    this.shareAppPackage = shareAppPackage;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getScreenShotLink() {
    return screenShotLink;
  }

  public void setScreenShotLink(String screenShotLink) {
    this.screenShotLink = screenShotLink;
  }

  /**
   * Any value not set on the Builder reaches the built ShareObject as null.
   */
  public static class Builder {

    private String message;
    private String shareAppPackage;
    private String link;
    private String screenShotLink;

    /**
     * Passes the values in the constructor's parameter order, so the package and link land in the
     * right fields.
     */
    public ShareObject build() {
      return new ShareObject(message, shareAppPackage, link, screenShotLink);
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setShareAppPackage(String shareAppPackage) {
      this.shareAppPackage = shareAppPackage;
      return this;
    }

    public Builder setLink(String link) {
      this.link = link;
      return this;
    }

    public Builder setScreenShotLink(String screenShotLink) {
      this.screenShotLink = screenShotLink;
      return this;
    }
  }

}

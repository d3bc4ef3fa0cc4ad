package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ConnectedAccount.Builder.class)
public class ConnectedAccount extends IdObject {

  private final String mTitle;
  private final String mDescription;
  private final IdObject mPrimaryImage;
  private final boolean mIsConnected;
  private final String mButtonUrl;
  private final String mConsentAttributesName;
  private final String mHelpKey;

  /**
   * The short name of the connected account.
   *
   * @return title
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * The long description of the connected account.
   *
   * @return description
   */
  public String getDescription() {
    return mDescription;
  }

  /**
   * The image of the connected account shown in the app.
   *
   * @return primaryImage
   */
  public IdObject getPrimaryImage() {
    return mPrimaryImage;
  }

  /**
   * Whether the account is connected.
   *
   * @return isConnected
   */
  public boolean getIsConnected() {
    return mIsConnected;
  }

  /**
   * The URL to which the user is forwarded for connecting their account if it is not yet connected.
   *
   * @return buttonUrl
   */
  public String getButtonUrl() {
    return mButtonUrl;
  }

  /**
   * The name of the channel necessary for the connection to be established at the provider,
   * e.g. Coros.
   * Some providers have several channels that can be authorized independently,
   * e.g. Coros offers the option of only authorizing activity data.
   * If there is a channel name,
   * you can use the API function Construct Consent URL to generate a URL
   * to connect directly to the provider using this channel name.
   *
   * @return consentAttributesName
   */
  public String getConsentAttributesName() {
    return mConsentAttributesName;
  }

  /**
   * The help key for the connected account.
   * Can be used with the API function Get HelpCenter key.
   *
   * @return helpKey
   */
  public String getHelpKey() {
    return mHelpKey;
  }

  /**
   * Fields that are never set keep Java defaults: null for the object fields and false for
   * mIsConnected.
   */
  public static final class Builder extends BaseBuilder<Builder, ConnectedAccount> {

    private String mTitle;
    private String mDescription;
    private IdObject mPrimaryImage;
    private boolean mIsConnected;
    private String mButtonUrl;
    private String mConsentAttributesName;
    private String mHelpKey;

    public Builder() {
    }

    /**
     * Takes over every field of original, so building without calling a setter gives an object
     * with the same values.
     */
    public Builder(ConnectedAccount original) {
      super(original);

      mTitle = original.mTitle;
      mDescription = original.mDescription;
      mPrimaryImage = original.mPrimaryImage;
      mIsConnected = original.mIsConnected;
      mButtonUrl = original.mButtonUrl;
      mConsentAttributesName = original.mConsentAttributesName;
      mHelpKey = original.mHelpKey;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return self();
    }

    @JsonProperty("description")
    public Builder description(String description) {
      mDescription = description;
      return self();
    }

    @JsonProperty("primaryImage")
    public Builder primaryImage(IdObject primaryImage) {
      mPrimaryImage = primaryImage;
      return self();
    }

    @JsonProperty("isConnected")
    public Builder isConnected(Boolean isConnected) {
      mIsConnected = Boolean.TRUE.equals(isConnected);
      return self();
    }

    @JsonProperty("buttonUrl")
    public Builder buttonUrl(String buttonUrl) {
      mButtonUrl = buttonUrl;
      return self();
    }

    @JsonProperty("consentAttributesName")
    public Builder consentAttributesName(String consentAttributesName) {
      mConsentAttributesName = consentAttributesName;
      return self();
    }

    @JsonProperty("helpKey")
    public Builder helpKey(String helpKey) {
      mHelpKey = helpKey;
      return self();
    }

    @Override
    public ConnectedAccount build() {
      return new ConnectedAccount(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

  /**
   * Private, so Builder.build() is the only way to create an instance, including during
   * deserialization.
   */
  private ConnectedAccount(Builder builder) {
    super(builder);

    mTitle = builder.mTitle;
    mDescription = builder.mDescription;
    mPrimaryImage = builder.mPrimaryImage;
    mIsConnected = builder.mIsConnected;
    mButtonUrl = builder.mButtonUrl;
    mConsentAttributesName = builder.mConsentAttributesName;
    mHelpKey = builder.mHelpKey;
  }

  /**
   * Creates a new ConnectedAccount.Builder to be able to build ConnectedAccount objects.
   *
   * @return The Builder.
   */
  public static Builder builder() {
    // Starts from an empty builder in which every field is unset.
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

}

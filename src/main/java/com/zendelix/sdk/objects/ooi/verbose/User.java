/*
 * A community user's profile, read by Jackson through Builder. The nested parts (contact,
 * membership, meta with its timestamp, account settings) are filled by Jackson straight into their
 * private annotated fields and have no setters, so they stay as read. The constructor takes the
 * builder's values as given, except that the two collections are made non-null: connected accounts
 * become an unmodifiable copy without nulls and permissions an unmodifiable map.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A community user's profile.
 */
@JsonDeserialize(builder = User.Builder.class)
public class User extends IdObject {

  /**
   * Any of these single values may be null when the JSON lacks it; only the two collection fields
   * are guaranteed non-null.
   */
  private final String mFirstName;
  private final String mDisplayName;
  private final Contact mContact;
  private final Membership mMembership;
  private final Meta mMeta;
  private final List<ConnectedAccount> mConnectedAccounts;
  private final AccountSettings mAccountSettings;
  private final Map<OoiType, List<Permission>> mPermissions;

  public String getFirstName() {
    return mFirstName;
  }

  /**
   * The name the community shows for the user.
   *
   * @return displayName
   */
  public String getDisplayName() {
    return mDisplayName;
  }

  public Contact getContact() {
    return mContact;
  }

  /**
   * The user's membership; null when the user has none.
   *
   * @return membership
   */
  public Membership getMembership() {
    return mMembership;
  }

  public Meta getMeta() {
    return mMeta;
  }

  /**
   * The accounts of other services that the user may connect; empty when there are none.
   *
   * @return connectedAccounts
   */
  public List<ConnectedAccount> getConnectedAccounts() {
    return mConnectedAccounts;
  }

  public AccountSettings getAccountSettings() {
    return mAccountSettings;
  }

  /**
   * What the user may do, per OOI type; empty when the user has no permissions.
   *
   * @return permissions
   */
  public Map<OoiType, List<Permission>> getPermissions() {
    return mPermissions;
  }

  /**
   * Filled only by Jackson; the email is null when absent.
   */
  public static final class Contact {
    @JsonProperty("email")
    private String mEmail;

    public String getEmail() {
      return mEmail;
    }
  }

  /**
   * A membership level, and whether it is a paid pro membership.
   */
  public static final class Membership {
    /**
     * A missing level reads as 0 and a missing flag as false, since these are primitives.
     */
    @JsonProperty("level")
    private int mLevel;
    @JsonProperty("isProUser")
    private boolean mIsProUser;

    public int getLevel() {
      return mLevel;
    }

    public boolean isProUser() {
      return mIsProUser;
    }
  }

  public static final class Meta {
    /**
     * Holds a nested timestamp object, not a time itself.
     */
    @JsonProperty("timestamp")
    private Timestamp mTimestamp;

    public Timestamp getTimestamp() {
      return mTimestamp;
    }
  }

  public static final class Timestamp {
    /**
     * Kept as the raw JSON string; nothing here parses it.
     */
    @JsonProperty("lastModifiedAt")
    private String mLastModifiedAt;

    public String getLastModifiedAt() {
      return mLastModifiedAt;
    }
  }

  public static final class AccountSettings {
    /**
     * Null when the JSON has no preference.
     */
    @JsonProperty("translationPreference")
    private TranslationPreference mTranslationPreference;

    public TranslationPreference getTranslationPreference() {
      return mTranslationPreference;
    }
  }

  /**
   * Jackson calls these annotated setters for the matching JSON keys, then build(); each setter
   * keeps the value by reference.
   */
  public static final class Builder extends BaseBuilder<Builder, User> {

    private String mFirstName;
    private String mDisplayName;
    private Contact mContact;
    private Membership mMembership;
    private Meta mMeta;
    private List<ConnectedAccount> mConnectedAccounts;
    private AccountSettings mAccountSettings;
    private Map<OoiType, List<Permission>> mPermissions;

    public Builder() {
    }

    @JsonProperty("firstName")
    public Builder firstName(String firstName) {
      mFirstName = firstName;
      return self();
    }

    @JsonProperty("displayName")
    public Builder displayName(String displayName) {
      mDisplayName = displayName;
      return self();
    }

    @JsonProperty("contact")
    public Builder contact(Contact contact) {
      mContact = contact;
      return self();
    }

    @JsonProperty("membership")
    public Builder membership(Membership membership) {
      mMembership = membership;
      return self();
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return self();
    }

    @JsonProperty("connectedAccounts")
    public Builder connectedAccounts(List<ConnectedAccount> connectedAccounts) {
      mConnectedAccounts = connectedAccounts;
      return self();
    }

    @JsonProperty("accountSettings")
    public Builder accountSettings(AccountSettings accountSettings) {
      mAccountSettings = accountSettings;
      return self();
    }

    /**
     * Kept by reference; the map's lists are not copied here or in the constructor.
     */
    @JsonProperty("permissions")
    public Builder permissions(Map<OoiType, List<Permission>> permissions) {
      mPermissions = permissions;
      return self();
    }

    @Override
    public User build() {
      return new User(this);
    }

    /**
     * Returns this so the inherited setters chain as User.Builder.
     */
    @Override
    protected Builder self() {
      return this;
    }
  }

  /**
   * Hands the base fields to IdObject first, then takes over this class's own fields.
   */
  private User(Builder builder) {
    super(builder);

    mFirstName = builder.mFirstName;
    mDisplayName = builder.mDisplayName;
    mContact = builder.mContact;
    mMembership = builder.mMembership;
    mMeta = builder.mMeta;
    // A null list becomes empty and null entries are dropped, e.g. [a, null] gives [a].
    mConnectedAccounts = CollectionUtils.safeCopy(builder.mConnectedAccounts);
    mAccountSettings = builder.mAccountSettings;
    // A null map becomes an empty one, so getPermissions() never returns null; otherwise the map
    // is wrapped so callers can't change it through the getter.
    mPermissions = builder.mPermissions == null ? Collections.emptyMap() : Collections.unmodifiableMap(builder.mPermissions);
  }
}

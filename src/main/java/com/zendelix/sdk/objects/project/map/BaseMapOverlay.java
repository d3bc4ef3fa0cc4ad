package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The overlay configuration for maps in a project.
 */
public class BaseMapOverlay implements Validatable {

  /**
   * The name of the overlay map.
   */
  public enum Name {
    @JsonProperty("avalancheInfo")
    AVALANCHE_INFO("avalancheInfo"),
    @JsonProperty("buddy_beacon")
    BUDDY_BEACON("buddy_beacon"),
    @JsonProperty("contour")
    CONTOUR("contour"),
    @JsonProperty("cycling")
    CYCLING("cycling"),
    @JsonProperty("hiking")
    HIKING("hiking"),
    @JsonProperty("horse")
    HORSE("horse"),
    @JsonProperty("images")
    IMAGES("images"),
    @JsonProperty("mtb")
    MTB("mtb"),
    @JsonProperty("alerts")
    ALERTS("alerts"),
    @JsonProperty("shading")
    SHADING("shading"),
    @JsonProperty("slope")
    SLOPE("slope"),
    /**
     * The constant name WEBCAM differs from its raw value "webcams".
     */
    @JsonProperty("webcams")
    WEBCAM("webcams"),
    @JsonProperty("weather")
    WEATHER("weather"),
    @JsonProperty("winter_alpine")
    WINTER_ALPINE("winter_alpine"),
    @JsonProperty("slope_avk")
    SLOPE_AVK("slope_avk"),
    @JsonProperty("mtb_avk")
    MTB_AVK("mtb_avk");
    public final String mRawValue;

    Name(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Linear search over the raw values. It returns null for an unknown value and for a null
     * rawValue, since equals(null) is false.
     */
    public static Name from(String rawValue) {
      for (Name value : values()) {
        if (value.mRawValue.equals(rawValue)) {
          return value;
        }
      }
      return null;
    }
  }

  /**
   * The type of overlay map.
   */
  public enum Type {
    @JsonProperty("vector")
    VECTOR("vector"),
    @JsonProperty("raster")
    RASTER("raster"),
    @JsonProperty("programmatic")
    PROGRAMMATIC("programmatic");
    public final String mRawValue;

    Type(String rawValue) {
      mRawValue = rawValue;
    }
  }

  private final Type mType;
  private final Name mName;
  private final String mTitle;
  private final String mSubtitle;
  private final String mIconUrl;
  private final String mHelpKey;

  private final List<BaseMapStyle.Name> mAvailableForStyles;

  private final List<BaseMapStyle.Name> mPreselectedForStyles;

  private final List<AttributionEntry> mAttributions;

  private final List<MapRasterConfiguration> mRaster;

  private final boolean mIsChangeable;
  private final boolean mIsActivity;
  private final boolean mIsAvailableForOffline;
  private final int mMinZoom;
  private final int mMaxZoom;
  private final int mProFeature;
  private final boolean mAllowOfflineDownloadOverride;

  /**
   * Deserialize as used by mapping the JSON response to POJOs.
   * Sets the corresponding member variables, applying defaults for missing values.
   */
  @JsonCreator
  public BaseMapOverlay(@JsonProperty("type") Type type,
      @JsonProperty("name") Name name,
      @JsonProperty("title") String title,
      @JsonProperty("subtitle") String subtitle,
      @JsonProperty("iconUrl") String iconUrl,
      @JsonProperty("helpKey") String helpKey,
      @JsonProperty("availableForStyles") List<BaseMapStyle.Name> availableForStyles,
      @JsonProperty("preselectedForStyles") List<BaseMapStyle.Name> preselectedForStyles,
      @JsonProperty("raster") ObjectNode raster,
      @JsonProperty("attributions") List<AttributionEntry> attributions,
      @JsonProperty("isChangeable") Boolean isChangeable,
      @JsonProperty("isActivity") Boolean isActivity,
      @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
      @JsonProperty("proFeature") Integer proFeature,
      @JsonProperty("minZoom") Integer minZoom,
      @JsonProperty("maxZoom") Integer maxZoom,
      @JsonProperty("allowOfflineDownloadOverride") Boolean allowOfflineDownloadOverride) {
    mType = type;
    mName = name;
    mTitle = title;
    mSubtitle = subtitle;
    mIconUrl = iconUrl;
    mHelpKey = helpKey;

    // An absent list means the overlay is available for every style. An explicit empty list means
    // no style. The fallback from Arrays.asList is fixed-size.
    mAvailableForStyles = availableForStyles != null ? CollectionUtils.safeCopy(availableForStyles) : Arrays.asList(BaseMapStyle.Name.values());
    // An absent list means no style preselects the overlay.
    mPreselectedForStyles = preselectedForStyles != null ? CollectionUtils.safeCopy(preselectedForStyles) : new ArrayList<>();

    mAttributions = CollectionUtils.safeCopy(attributions);

    mRaster = new ArrayList<>();
    // Raster layers are read only for RASTER overlays. Null entries, from JSON nulls, are skipped.
    if (raster != null && type == Type.RASTER) {
      for (JsonNode node : raster.path("rasterStack")) {
        MapRasterConfiguration rasterConfiguration =
            ObjectMappers.getSharedValidatingMapper().convertValue(node, MapRasterConfiguration.class);
        if (rasterConfiguration != null) {
          mRaster.add(rasterConfiguration);
        }
      }
    }

    // An absent isChangeable means changeable. An absent isActivity means false.
    mIsChangeable = isChangeable != null ? isChangeable : true;
    mIsActivity = isActivity != null ? isActivity : false;
    // Programmatic overlays are never available offline, whatever the flag says. For example, type
    // PROGRAMMATIC with isAvailableForOffline true gives false. For other types, an absent flag
    // means true.
    mIsAvailableForOffline = (isAvailableForOffline == null || isAvailableForOffline) && type != Type.PROGRAMMATIC;

    mMinZoom = minZoom != null ? minZoom : 0;
    mMaxZoom = maxZoom != null ? maxZoom : 20;

    // -1 stands for an absent proFeature, as in BaseMap.
    mProFeature = proFeature != null ? proFeature : -1;
    mAllowOfflineDownloadOverride = allowOfflineDownloadOverride != null ? allowOfflineDownloadOverride : false;
  }

  /**
   * The name of the overlay map.
   *
   * @return the overlay map's name
   */
  public Name getOverlayName() {
    return mName;
  }

  /**
   * The type of the overlay map.
   *
   * @return the overlay map's type
   */
  public Type getOverlayType() {
    return mType;
  }

  /**
   * The title of the overlay map, suitable for presentation in a user interface.
   *
   * @return the overlay map's title
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * The subtitle of the overlay map, suitable for presentation in a user interface.
   *
   * @return the overlay map's subtitle or {@code null}
   */
  public String getSubtitle() {
    return mSubtitle;
  }

  /**
   * The icon URL for the overlay map, suitable for presentation in a map picker.
   *
   * @return the overlay map's icon URL or {@code null}
   */
  public String getIconUrl() {
    return mIconUrl;
  }

  /**
   * The key to HelpCenter entries with texts and multimedia content
   * to explain this overlay map.
   *
   * @return the HelpCenter key
   */
  public String getHelpKey() {
    return mHelpKey;
  }

  /**
   * The base map styles that allow this overlay.
   *
   * @return the list of style names, all styles if none were given
   */
  public List<BaseMapStyle.Name> getAvailableForStyles() {
    return mAvailableForStyles;
  }

  /**
   * The base map styles that have this overlay preselected by default.
   *
   * @return the list of style names, may be empty but not {@code null}
   */
  public List<BaseMapStyle.Name> getPreselectedForStyles() {
    return mPreselectedForStyles;
  }

  /**
   * A list of attribution entries that should be shown in combination with this map.
   *
   * @return the overlay map's attributions
   */
  public List<AttributionEntry> getAttributions() {
    return mAttributions;
  }

  /**
   * The list of configurations for all raster layers.
   *
   * @return the raster layer configuration, may be empty but not {@code null}
   */
  public List<MapRasterConfiguration> getRaster() {
    return mRaster;
  }

  /**
   * Whether an overlay can be switched in the client.
   *
   * @return {@code true} if this overlay can be considered changeable, {@code false} otherwise
   */
  @JsonProperty("isChangeable")
  public boolean isChangeable() {
    // The annotation keeps the serialized name "isChangeable" instead of Jackson's default
    // "changeable".
    return mIsChangeable;
  }

  /**
   * Whether this overlay shows activity data.
   *
   * @return {@code true} if this overlay shows activity data, {@code false} otherwise
   */
  @JsonProperty("isActivity")
  public boolean isActivity() {
    return mIsActivity;
  }

  /**
   * Whether this overlay can be downloaded for offline usage.
   *
   * @return {@code true} if this overlay is available for offline usage, {@code false} otherwise
   */
  @JsonProperty("isAvailableForOffline")
  public boolean isAvailableForOffline() {
    return mIsAvailableForOffline;
  }

  /**
   * The minimum zoom level.
   *
   * @return the minimum zoom level or 0
   */
  public int getMinZoom() {
    return mMinZoom;
  }

  /**
   * The maximum zoom level.
   *
   * @return the maximum zoom level or 20
   */
  public int getMaxZoom() {
    return mMaxZoom;
  }

  /**
   * The Pro feature for this overlay map.
   *
   * @return the overlay map's pro feature or -1
   */
  public int getProFeature() {
    return mProFeature;
  }

  /**
   * Allow the user to override the offline download size limit for this overlay map.
   *
   * @return {@code true} if the user can override the offline download size limit, {@code false} otherwise
   */
  @JsonProperty("allowOfflineDownloadOverride")
  public boolean allowOfflineDownloadOverride() {
    return mAllowOfflineDownloadOverride;
  }

  //
  //  Validatable
  //

  /**
   * Returns whether this overlay is valid enough to be used in your code.
   *
   * @return true if this overlay map can be used
   */
  @Override
  public boolean isValid() {
    // Only type and name are required. title and the other fields may be null.
    return mType != null && mName != null;
  }

  //
  //  Helper
  //

  public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name mapStyle) {
    // A null style returns false without consulting the preselected list.
    if (mapStyle == null) {
      return false;
    }

    return getPreselectedForStyles().contains(mapStyle);
  }

  public boolean isAvailableOnMapStyle(BaseMapStyle.Name mapStyle) {
    // A null style returns false. If availableForStyles was absent, every non-null style returns
    // true.
    if (mapStyle == null) {
      return false;
    }

    return getAvailableForStyles().contains(mapStyle);
  }

}

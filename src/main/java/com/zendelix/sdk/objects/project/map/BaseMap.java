package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The map configuration for a project.
 */
public class BaseMap implements Validatable {

  /**
   * The source for the map.
   */
  public enum Source {
    @JsonProperty("osm")
    OSM("osm"),
    @JsonProperty("oac")
    OAC("oac"),
    @JsonProperty("swisstopo")
    SWISSTOPO("swisstopo"),
    @JsonProperty("ign")
    IGN("ign");
    public final String mRawValue;

    Source(String rawValue) {
      mRawValue = rawValue;
    }
  }

  /**
   * The type of map.
   */
  public enum MapType {
    @JsonProperty("vector")
    VECTOR,
    @JsonProperty("raster")
    RASTER
  }

  private final MapType mType;
  private final String mName;
  private final String mTitle;
  private final String mSubtitle;
  private final String mIconUrl;
  private final String mStyleFile;
  private final String mHelpKey;

  private final boolean mIsPreselected;

  private final List<AttributionEntry> mAttributions;

  private final List<MapRasterConfiguration> mRaster;

  private final int mProFeature;
  private final String mPayFeature;

  private final List<Source> mSources;

  private final List<BaseMapStyle> mStyles;

  private final List<BaseMapOverlay> mOverlays;

  private final boolean mIsAvailableForOffline;

  private final int mMinZoom;
  private final int mMaxZoom;

  private final List<MapRoyalty> mMapRoyalties;

  private final boolean mAllowOfflineDownloadOverride;

  /**
   * Called by Jackson. Absent JSON values become defaults: styleFile "zendelix", proFeature
   * -1, zoom 0 to 20, isAvailableForOffline true, and the other booleans false.
   */
  @JsonCreator
  public BaseMap(@JsonProperty("type") MapType type,
      @JsonProperty("name") String name,
      @JsonProperty("title") String title,
      @JsonProperty("subtitle") String subtitle,
      @JsonProperty("styleFile") String styleFile,
      @JsonProperty("helpKey") String helpKey,
      @JsonProperty("iconUrl") String iconUrl,
      @JsonProperty("isPreselected") Boolean isPreselected,
      @JsonProperty("attributions") List<AttributionEntry> attributions,
      @JsonProperty("raster") ObjectNode raster,
      @JsonProperty("proFeature") Integer proFeature,
      @JsonProperty("payFeature") String payFeature,
      @JsonProperty("sources") List<Source> sources,
      @JsonProperty("styles") List<BaseMapStyle> styles,
      @JsonProperty("overlays") List<BaseMapOverlay> overlays,
      @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
      @JsonProperty("minZoom") Integer minZoom,
      @JsonProperty("maxZoom") Integer maxZoom,
      @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties,
      @JsonProperty("allowOfflineDownloadOverride") Boolean allowOfflineDownloadOverride) {
    mType = type;
    mName = name;
    mTitle = title;
    mSubtitle = subtitle;
    mIconUrl = iconUrl;

    // Because of this fallback, mStyleFile is never null, so the styleFile check in isValid()
    // always passes.
    mStyleFile = styleFile != null ? styleFile : "zendelix";

    mHelpKey = helpKey;
    mIsPreselected = isPreselected != null ? isPreselected : false;
    mAttributions = CollectionUtils.safeCopy(attributions);

    mRaster = new ArrayList<>();
    // Raster layers are read only for RASTER maps. A vector map gets an empty list even if a
    // raster object is present. path() yields a missing node when "rasterStack" is absent, and
    // iterating it gives no entries.
    if (raster != null && type == MapType.RASTER) {
      for (JsonNode node : raster.path("rasterStack")) {
        // Each entry is converted with the shared validating mapper. A JSON null entry converts to
        // null and is skipped below.
        MapRasterConfiguration rasterConfiguration =
            ObjectMappers.getSharedValidatingMapper().convertValue(node, MapRasterConfiguration.class);
        if (rasterConfiguration != null) {
          mRaster.add(rasterConfiguration);
        }
      }
    }

    // -1 stands for an absent proFeature, matching the getter's documented fallback.
    mProFeature = proFeature != null ? proFeature : -1;
    mPayFeature = payFeature;

    mSources = CollectionUtils.safeCopy(sources);
    mStyles = CollectionUtils.safeCopy(styles);
    mOverlays = CollectionUtils.safeCopy(overlays);

    // Unlike the other boolean flags, an absent isAvailableForOffline means true.
    mIsAvailableForOffline = isAvailableForOffline != null ? isAvailableForOffline : true;

    // The zoom defaults are applied independently. Nothing checks that mMinZoom is at most
    // mMaxZoom.
    mMinZoom = minZoom != null ? minZoom : 0;
    mMaxZoom = maxZoom != null ? maxZoom : 20;

    mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    mAllowOfflineDownloadOverride = allowOfflineDownloadOverride != null ? allowOfflineDownloadOverride : false;
  }

  /**
   * The type of this map.
   *
   * @return the map's type
   */
  public MapType getMapType() {
    return mType;
  }

  /**
   * The internal name of this map.
   *
   * @return the map's name
   */
  public String getName() {
    return mName;
  }

  /**
   * The title of this map, suitable for presentation in a user interface.
   *
   * @return the map's title
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * The subtitle of this map, suitable for presentation in a user interface.
   *
   * @return the map's subtitle or {@code null}
   */
  public String getSubtitle() {
    return mSubtitle;
  }

  /**
   * The stylefile for this map.
   * If this value isn't present, "zendelix" is used.
   *
   * @return the map's stylefile
   */
  public String getStyleFile() {
    return mStyleFile;
  }

  /**
   * The key to be used for HelpCenterEntry entries.
   *
   * @return the map's helpKey or {@code null}
   */
  public String getHelpKey() {
    return mHelpKey;
  }

  /**
   * The icon URL for this map, suitable for presentation in a map picker.
   *
   * @return the map's icon URL or {@code null}
   */
  public String getIconUrl() {
    return mIconUrl;
  }

  /**
   * Whether this map is preselected in a project.
   *
   * @return {@code true} if this map is preselected in a project, {@code false} otherwise
   */
  @JsonProperty("isPreselected")
  public boolean isPreselected() {
    // Without this annotation, Jackson would serialize the boolean getter isPreselected() as
    // "preselected".
    return mIsPreselected;
  }

  /**
   * A list of attribution entries that should be shown in combination with this map.
   *
   * @return the map's attributions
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
   * The Pro feature for this map.
   *
   * @return the map's pro feature or -1
   */
  public int getProFeature() {
    return mProFeature;
  }

  /**
   * The pay feature for this map.
   *
   * @return the map's pay feature or {@code null}
   */
  public String getPayFeature() {
    return mPayFeature;
  }

  /**
   * The list of sources used by this map.
   *
   * @return the map's sources
   */
  public List<Source> getSources() {
    return mSources;
  }

  /**
   * The "styles" (and information about the layers belonging to each style)
   * used for this map.
   *
   * @return the map's styles
   */
  public List<BaseMapStyle> getStyles() {
    return mStyles;
  }

  /**
   * The "overlays" (and information about the layers belonging to each overlay)
   * used for this map.
   *
   * @return the map's overlays
   */
  public List<BaseMapOverlay> getOverlays() {
    return mOverlays;
  }

  /**
   * Whether this map can be downloaded for offline usage.
   *
   * @return {@code true} if this map is available for offline usage, {@code false} otherwise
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
   * The list of map royalties.
   *
   * @return the list of map royalties
   */
  public List<MapRoyalty> getMapRoyalties() {
    return mMapRoyalties;
  }

  /**
   * Allow the user to override the offline download size limit for this map.
   *
   * @return {@code true} if the user can override the offline download size limit, {@code false} otherwise
   */
  @JsonProperty("allowOfflineDownloadOverride")
  public boolean allowOfflineDownloadOverride() {
    // The method name has no get/is prefix, so Jackson serializes it only because of the
    // @JsonProperty above.
    return mAllowOfflineDownloadOverride;
  }

  //
  //  Validatable
  //

  /**
   * Returns whether this map is valid enough to be used in your code.
   *
   * @return true if this map can be used
   */
  @Override
  public boolean isValid() {
    // Only type, name and title can make a map invalid, because mStyleFile is never null after
    // construction.
    return mType != null && mName != null && mTitle != null && mStyleFile != null;
  }

  //
  //  Helper
  //

  /**
   * Extracts a style object by the given name from the map object.
   *
   * @param styleName the name of the desired style
   * @return the style object or {@code null} if no style matches the name
   */
  public BaseMapStyle getStyleWithName(BaseMapStyle.Name styleName) {
    // Returns the first match in list order. The check uses enum identity, so a null styleName
    // matches a style whose name is null.
    for (BaseMapStyle baseMapStyle : getStyles()) {
      if (baseMapStyle.getStyleName() == styleName) {
        return baseMapStyle;
      }
    }

    return null;
  }

  /**
   * Extracts an overlay object by the given name from the map object.
   *
   * @param overlayName the name of the desired overlay
   * @return the overlay object or {@code null} if no overlay matches the name
   */
  public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name overlayName) {
    // Returns the first match in list order, with the same identity comparison as
    // getStyleWithName.
    for (BaseMapOverlay baseMapOverlay : getOverlays()) {
      if (baseMapOverlay.getOverlayName() == overlayName) {
        return baseMapOverlay;
      }
    }

    return null;
  }

}

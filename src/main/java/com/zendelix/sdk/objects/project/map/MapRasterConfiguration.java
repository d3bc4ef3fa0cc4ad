package com.zendelix.sdk.objects.project.map;

/**
 * The configuration of one raster layer of a map or overlay.
 */
public class MapRasterConfiguration {
}

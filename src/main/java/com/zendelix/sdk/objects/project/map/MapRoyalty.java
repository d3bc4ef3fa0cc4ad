package com.zendelix.sdk.objects.project.map;

/**
 * A royalty entry of a map.
 */
public class MapRoyalty {
}

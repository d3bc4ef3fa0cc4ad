package com.zendelix.sdk.objects.project.map;

/**
 * An attribution entry shown with a map or overlay.
 */
public class AttributionEntry {
}

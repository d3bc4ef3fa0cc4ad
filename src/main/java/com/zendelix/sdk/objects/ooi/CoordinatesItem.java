package com.zendelix.sdk.objects.ooi;

/**
 * One coordinate of an OOI.
 */
public class CoordinatesItem {
}

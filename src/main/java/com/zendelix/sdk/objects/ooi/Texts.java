package com.zendelix.sdk.objects.ooi;

/**
 * The texts of an OOI.
 */
public class Texts {
}

/*
 * Read by Jackson from a user's account settings, by constant name.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * Which contents a user wants to read: in every language, or only in the user's own language.
 */
public enum TranslationPreference {
  ALL,
  MY_LANGUAGE
}

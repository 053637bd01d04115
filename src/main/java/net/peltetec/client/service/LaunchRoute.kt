package net.peltetec.client.service

/** Where the launch decision routes. */
enum class LaunchRoute { ONBOARDING, MISSING_KEYS, KEYS_UNAVAILABLE, MAIN, ROTATION_OWED }

/*
 * Gives the outcome of one player lookup, carried in each PlayerIdentityResult.
 */
package com.netflix.android.api.player

enum class PlayerIdentityStatus { OK, NOT_FOUND, UNAVAILABLE }

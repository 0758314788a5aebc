/*
 * Declares the single create method through which a MusicPlugin is obtained.
 */
package com.pelnevel.player.plugin

interface PluginFactory { fun create(): MusicPlugin }

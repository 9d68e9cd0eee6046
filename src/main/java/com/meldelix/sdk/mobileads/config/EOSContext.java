/*
 * Wraps a string map of game-supplied attributes in which every key passes through getKey, so
 * callers use bare names while the map holds prefixed ones. getAttributes exposes the live map
 * with those prefixed keys; for example, addAttribute("level", "5") stores "game_level" → "5".
 */
package com.meldelix.sdk.mobileads.config;

import java.util.HashMap;
import java.util.Map;

public class EOSContext {

    private static final String GAME_PREFIX = "game_";

    // Game-supplied attributes; keys are stored with GAME_PREFIX prepended.
    private Map<String, String> attributes = new HashMap<String, String>();

    public EOSContext () {}

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(getKey(key), value);
    }

    public void removeAttribute(String key) {
        attributes.remove(getKey(key));
    }

    public boolean keyExists(String key) {
        return attributes.containsKey(getKey(key));
    }

    private String getKey(String key) {
        return GAME_PREFIX + key;
    }

}

/*
 * Declares an empty public class that holds no state or behaviour.
 */
package com.oblelix.go.engine;

public class MentionEngine {
}

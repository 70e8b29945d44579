/*
 * An empty model class that declares no fields or methods.
 */
package com.zenriro.p2s_plugin.model;

public class TrackerModel {
}

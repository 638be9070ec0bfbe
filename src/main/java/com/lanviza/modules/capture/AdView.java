/*
 * Pairs a found ad view with its network label and on-screen bounds. The Rect is stored and
 * returned as given, so every caller shares that same instance.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad view found on screen: the ad network label, the view itself and its bounds in screen
 * coordinates.
 */
public class AdView {
	private final String adNetwork;
	private final View view;
	private final Rect rect;

	public AdView(String adNetwork, View view, Rect screenRect) {
		this.adNetwork = adNetwork;
		this.view = view;
		this.rect = screenRect;
	}

	public String getAdNetwork() {
		return adNetwork;
	}

	public Rect getRect() {
		return rect;
	}

	public View getView() {
		return view;
	}
}

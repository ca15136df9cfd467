/*
 * An LRU cache of projects keyed by string; with default sizing, maxSize counts entries.
 */
package com.ralnonia.crowdfunding.crowdproject;

import android.support.v4.util.LruCache;

public class CrowdProjectCache extends LruCache<String, CrowdProject> {
	public CrowdProjectCache(int maxSize) {
		super(maxSize);
	}
}

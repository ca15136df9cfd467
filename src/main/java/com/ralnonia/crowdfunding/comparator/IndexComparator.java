/*
 * Orders projects by their stored index field in ascending order.
 */
package com.ralnonia.crowdfunding.comparator;

import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import java.util.Comparator;

public class IndexComparator implements Comparator<CrowdProject> {

	@Override
	public int compare(CrowdProject lhs, CrowdProject rhs) {
		return lhs.getIndex() - rhs.getIndex();
	}

}

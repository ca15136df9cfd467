/*
 * Orders projects by delivery date, earliest first, and places projects with no date after every
 * dated one.
 */
package com.ralnonia.crowdfunding.comparator;

import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import java.util.Comparator;
import java.util.Date;

public class DeliveryDateComparator implements Comparator<CrowdProject> {

	@Override
	public int compare(CrowdProject lhs, CrowdProject rhs) {
		Date ld = lhs.getDelivery_date();
		Date rd = rhs.getDelivery_date();
		
		// Two missing dates compare as equal.
		if (rd == null)
			return ld == null ? 0 : -1;
		return ld == null ? 1 : ld.compareTo(rd);
	}

}

/*
 * Stores one row per project, with the project's url as the only column and the id.
 */
package com.ralnonia.crowdfunding.crowdproject;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A delivery row, keyed by the project's url.
 */
@DatabaseTable
public class CrowdDelivery {
	@DatabaseField(id = true)
	private String url;
}

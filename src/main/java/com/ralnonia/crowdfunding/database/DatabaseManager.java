/*
 * Wraps DatabaseHelper in a process-wide singleton that offers create, read, update and delete for
 * deliveries, accounts and projects. init must run with a Context before getInstance is used;
 * until then getInstance returns null, and later init calls keep the first instance. Each method
 * catches java.sql.SQLException and prints it, so a failed read comes back as null and a failed
 * write changes nothing.
 */
package com.ralnonia.crowdfunding.database;

import android.content.Context;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdDelivery;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
	static private DatabaseManager instance;

	static public void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseManager(ctx);
		}
	}

	static public DatabaseManager getInstance() {
		return instance;
	}

	private DatabaseHelper helper;

	/**
	 * The constructor is private, so the one instance comes only from init.
	 */
	private DatabaseManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	// //////////////////////////// CrowdDelivery
	public List<CrowdDelivery> getAllCrowdDeliveries() {
		List<CrowdDelivery> crowdDeliveries = null;
		try {
			crowdDeliveries = getHelper().getCrowdDeliveryDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdDeliveries;
	}

	/**
	 * url is passed as the delivery's id, and no match yields null.
	 */
	public CrowdDelivery getCrowdDeliveryWithUrl(String url) {
		CrowdDelivery crowdDelivery = null;
		try {
			crowdDelivery = getHelper().getCrowdDeliveryDao().queryForId(url);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdDelivery;
	}

	public void addCrowdDelivery(CrowdDelivery crowdDelivery) {
		try {
			getHelper().getCrowdDeliveryDao().create(crowdDelivery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateCrowdDelivery(CrowdDelivery crowdDelivery) {
		try {
			getHelper().getCrowdDeliveryDao().update(crowdDelivery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteCrowdDelivery(CrowdDelivery cd) {
		try {
			getHelper().getCrowdDeliveryDao().delete(cd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////// End CrowdDelivery

	// CRUD : Crowd Account
	public List<CrowdAccount> getAllCrowdAccounts() {
		List<CrowdAccount> crowdAccounts = null;
		try {
			crowdAccounts = getHelper().getCrowdAccountDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdAccounts;
	}

	/**
	 * A missing id and a failed query both return null, so callers cannot tell them apart.
	 */
	public CrowdAccount getCrowdAccountWithId(String crowdAccountId) {
		CrowdAccount crowdAccount = null;
		try {
			crowdAccount = getHelper().getCrowdAccountDao().queryForId(crowdAccountId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdAccount;
	}

	public void addCrowdAccount(CrowdAccount crowdAccount) {
		try {
			getHelper().getCrowdAccountDao().create(crowdAccount);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateCrowdAccount(CrowdAccount crowdAccount) {
		try {
			getHelper().getCrowdAccountDao().update(crowdAccount);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteCrowdAccount(CrowdAccount ca) {
		try {
			getHelper().getCrowdAccountDao().delete(ca);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// // CRUD : Crowd Project
	public List<CrowdProject> getAllCrowdProjects() {
		// Callers iterate the result directly, so a failed query surfaces to them as null, not as
		// an empty list.
		List<CrowdProject> crowdProjects = null;
		try {
			crowdProjects = getHelper().getCrowdProjectDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdProjects;
	}

	public CrowdProject getCrowdProjectWithUrl(String url) {
		CrowdProject crowdProject = null;
		try {
			crowdProject = getHelper().getCrowdProjectDao().queryForId(url);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return crowdProject;
	}

	/**
	 * A URL already stored breaks the primary key, so the insert fails and is only printed while
	 * the stored row stays as it was. DbJson therefore checks for the row before choosing create
	 * or update.
	 */
	public void addCrowdProject(CrowdProject crowdProject) {
		try {
			getHelper().getCrowdProjectDao().create(crowdProject);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * update finds the row by its URL id and rewrites every stored column from this object, and it
	 * changes nothing when no row has that URL.
	 */
	public void updateCrowdProject(CrowdProject crowdProject) {
		try {
			getHelper().getCrowdProjectDao().update(crowdProject);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteCrowdProject(CrowdProject cp) {
		try {
			getHelper().getCrowdProjectDao().delete(cp);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The delete goes by the url column through a query, so no CrowdProject instance is needed,
	 * and matching zero rows is not an error.
	 */
	public void deleteCrowdProjectWithUrl(String url) {
		DeleteBuilder<CrowdProject, String> deleteBuilder = getHelper().getCrowdProjectDao().deleteBuilder();
		try {
			deleteBuilder.where().eq("url", url);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fieldName names a boolean column such as "favorite" or "backed", and the query returns the
	 * projects where that column is true.
	 */
	public List<CrowdProject> getFilteredProjects(String fieldName) {
		QueryBuilder<CrowdProject, String> qb = helper.getCrowdProjectDao().queryBuilder();
		List<CrowdProject> list = null;
		try {
			qb.where().eq(fieldName, true);
			PreparedQuery<CrowdProject> preparedQuery = qb.prepare();
			list = helper.getCrowdProjectDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}

/*
 * Holds one crowdfunding project as an OrmLite row keyed by its URL, together with helpers for the
 * UI. update(adapter) starts an UpdateTask on the shared thread pool. On a pool thread, the task
 * fetches fresh values from the engine for the project's domain. Back on the UI thread, it copies
 * the backers, funds raised, time left and perks into the project, refreshes the adapter, and
 * rewrites the row if one is stored. Equality and hashing use only the URL, which matches the
 * table id, so two objects for the same page count as one element in a set.
 */
package com.ralnonia.crowdfunding.crowdproject;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.ralnonia.crowdfunding.commons.Engines;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.listdemo3.VideoDisplayActivity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

@DatabaseTable
public class CrowdProject {
	/**
	 * The URL is the primary key, so DatabaseManager's getCrowdProjectWithUrl finds a row with
	 * queryForId on this value.
	 */
	@DatabaseField(id = true)
	private String url;
	@DatabaseField
	private String name;
	@DatabaseField
	private String tagLine;
	@DatabaseField
	private String thumbUrl;
	@DatabaseField
	public String videoUrl;
	@DatabaseField
	private String perks;
	@DatabaseField
	private String fundRaised;
	@DatabaseField
	private String fundTarget;
	@DatabaseField
	private String timeLeft;
	@DatabaseField
	private String currency;
	@DatabaseField
	private String backers;
	@DatabaseField
	private String domain;
	@DatabaseField
	private Date creationDate;
	@DatabaseField
	private String category;
	/**
	 * This field has no DatabaseField annotation, so it is not stored and is false on every
	 * project loaded from the database.
	 */
	private boolean populated;
	@DatabaseField
	private int index;
	@DatabaseField
	private boolean backed;
	@DatabaseField
	private boolean favorite;
	@DatabaseField
	private Date end_date;
	@DatabaseField
	private Date delivery_date;
	@DatabaseField
	private Date receive_date;
	@DatabaseField
	private boolean received;

	public boolean isPopulated() {
		return populated;
	}

	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	/**
	 * Missing keys become empty strings, not old values, so a map that lacks "perks" blanks the
	 * perks field.
	 */
	private void update(Map<String, String> map) {
		backers = getValue(map, "backers");
		fundRaised = getValue(map, "fund_raised");
		timeLeft = getValue(map, "time_left");
		perks = getValue(map, "perks");
	}

	private String getValue(Map<String, String> map, String key) {
		return map.containsKey(key) ? map.get(key) : "";
	}

	/**
	 * A URL of one character or fewer after trimming starts no task, and url must not be null.
	 * THREAD_POOL_EXECUTOR lets tasks for many rows run in parallel instead of one after another
	 * on the default serial executor. Any exception from creating or starting the task is
	 * swallowed.
	 */
	public void update(ArrayAdapter<CrowdProject> adapter) {
		if (url.trim().length() > 1)
			try {
				UpdateTask task = new UpdateTask(adapter, this);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
			}
	}

	public void showVideo(Context context) {
		Intent intent = new Intent(context, VideoDisplayActivity.class);
		// VideoDisplayActivity receives the video URL under "url" and the project page URL under
		// "share_url".
		intent.putExtra("url", getVideoUrl());
		intent.putExtra("share_url", url);
		intent.putExtra("title", name);
		context.startActivity(intent);
	}

	/**
	 * A project that is backed or marked favorite must stay stored. For example, backed=false with
	 * favorite=true gives false.
	 */
	public boolean isDeletableFromDb() {
		return !backed && !favorite;
	}

	/**
	 * As an inner class, the task reads the enclosing project's domain and url fields directly.
	 * update passes this, so project is that same enclosing object.
	 */
	class UpdateTask extends AsyncTask<String, Void, Map<String, String>> {
		private ArrayAdapter<CrowdProject> adapter;
		private CrowdProject project;

		public UpdateTask(ArrayAdapter<CrowdProject> adapter, CrowdProject project) {
			this.adapter = adapter;
			this.project = project;
		}

		@Override
		protected Map<String, String> doInBackground(String... params) {
			// The engine call runs here on a pool thread, and its map, or null, is handed to
			// onPostExecute.
			return Engines.getEngine(domain).update(url);
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {

			// Runs on the UI thread, so the adapter can be notified here. The row is written back
			// only if the project is already stored, so a refresh never inserts one. A page that
			// was not read leaves the project as it is.
			if (result == null)
				return;
			// The fields are set before notifyDataSetChanged, so the redrawn row shows the new
			// values.
			project.update(result);
			adapter.notifyDataSetChanged();
			// The row is looked up by URL, and only a match leads to the update below.
			if (DatabaseManager.getInstance().getCrowdProjectWithUrl(project.getUrl()) != null) {
				DatabaseManager.getInstance().updateCrowdProject(project);
			}
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTagLine() {
		return tagLine;
	}

	public void setTagLine(String tagLine) {
		this.tagLine = tagLine;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getFundRaised() {
		return fundRaised;
	}

	public void setFundRaised(String fundRaised) {
		this.fundRaised = fundRaised;
	}

	public String getFundTarget() {
		return fundTarget;
	}

	public void setFundTarget(String fundTarget) {
		this.fundTarget = fundTarget;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(String timeLeft) {
		this.timeLeft = timeLeft;
	}

	/**
	 * The hash uses url alone, which agrees with equals: two projects with the same URL give the
	 * same hash whatever their other fields hold.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrowdProject other = (CrowdProject) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	public static void main(String[] args) {

	}

	public String getBackers() {
		return backers;
	}

	public void setBackers(String backers) {
		this.backers = backers;
	}

	public boolean isBacked() {
		return backed;
	}

	public void setBacked(boolean backed) {
		this.backed = backed;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPerks() {
		return perks;
	}

	public void setPerks(String perks) {
		this.perks = perks;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public Date getDelivery_date() {
		return delivery_date;
	}

	public void setDelivery_date(Date delivery_date) {
		this.delivery_date = delivery_date;
	}

	public Date getReceive_date() {
		return receive_date;
	}

	public void setReceive_date(Date receive_date) {
		this.receive_date = receive_date;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

}

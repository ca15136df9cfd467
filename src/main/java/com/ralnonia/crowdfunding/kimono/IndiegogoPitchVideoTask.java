/*
 * Looks up a project's pitch video in the background: it fetches the project page on a pool
 * thread, takes the first iframe's absolute src, and then, on the main thread, sets it on the
 * given project and saves that project.
 */
package com.ralnonia.crowdfunding.kimono;

import android.os.AsyncTask;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.crowdfunding.engine.CrowdElement;

/**
 * Indiegogo pages carry no video meta tag: the pitch video is the first iframe on the page.
 */
public class IndiegogoPitchVideoTask {

	public void process(CrowdProject cp) {
		// The thread pool executor lets several lookups run at the same time instead of one after
		// another.
		new PitchTask(cp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class PitchTask extends AsyncTask<Void, Void, String> {
		/**
		 * This is the caller's own object; onPostExecute changes it on the main thread.
		 */
		private CrowdProject project;

		PitchTask(CrowdProject project) {
			this.project = project;
		}

		@Override
		protected String doInBackground(Void... params) {
			// "" when the page is not parsed or has no iframe.
			return CrowdElement.getInstance(Commons.parsePage(project.getUrl())).first("iframe").attr("abs:src");
		}

		@Override
		protected void onPostExecute(String videoUrl) {
			// An empty result leaves the project and its stored row unchanged.
			if (!videoUrl.equals("")) {
				project.setVideoUrl(videoUrl);
				DatabaseManager.getInstance().updateCrowdProject(project);
			}
		}
	}
}

/*
 * Keeps crowd accounts and the projects they back in the database in step with the remote sites.
 * Import and sync each fetch an account profile on a background task through the engine for its
 * domain and then store or update it. They then start an import task for each listed project not
 * yet stored, and mark every listed project as backed. Delete clears the backed flag on the
 * account's projects before removing the account. Subclasses learn of each finished step through
 * four abstract callbacks: three run from onPostExecute on the UI thread, and the delete callback
 * runs directly inside deleteAccount.
 */
package com.ralnonia.crowdfunding.network;

import android.os.AsyncTask;
import android.util.Log;

import com.ralnonia.crowdfunding.commons.Engines;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;

import java.util.HashSet;
import java.util.List;

public abstract class AbstractCrowdAccountManager
{
	public void importAccount(String domain, String userId)
	{
		// Account ids join the domain and the user id with a slash, e.g. "kickstarter.com" and
		// "user42" give "kickstarter.com/user42". An account already stored under that id is not
		// imported again, and no callback fires.
		String id = domain + "/" + userId;
		CrowdAccount acc = DatabaseManager.getInstance().getCrowdAccountWithId(id);
		if (acc == null)
		{
			ProfileImportTask pit = new ProfileImportTask();
			pit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain, userId);
		}
	}
	
	public void syncAllAccounts()
	{
		// Starts one sync task per stored account, all in parallel on the thread pool; nothing
		// here waits for them to finish.
		List<CrowdAccount> cas = DatabaseManager.getInstance().getAllCrowdAccounts();
		for (CrowdAccount ca: cas)
		{
			String domain = ca.getDomain();
			String acc = ca.getAccount();
			
			ProfileSyncTask pf = new ProfileSyncTask();
			pf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain, acc);
		}
	}
	
	public void deleteAccount(CrowdAccount ca)
	{
		// set all projects that are funded in this crowd account in db to be backed = false
		for (String url: ca.getProjectUrls())
		{
			CrowdProject cp = DatabaseManager.getInstance().getCrowdProjectWithUrl(url);
			// the project may never have been imported into the db
			if (cp == null)
				continue;
			cp.setBacked(false);
			// A project that is no longer backed may still be kept, and isDeletableFromDb decides
			// between removing and updating it.
			if (cp.isDeletableFromDb())
		    	DatabaseManager.getInstance().deleteCrowdProject(cp);
		    else
		    	DatabaseManager.getInstance().updateCrowdProject(cp);
		}
		
		// The account row is removed only after each of its stored projects has been handled. The
		// callback then runs synchronously on the caller's thread.
		DatabaseManager.getInstance().deleteCrowdAccount(ca);
		onCompletingProfileDelete(ca);
	}
	
	private class ProfileImportTask extends AsyncTask<String, Void, CrowdAccount>
	{
	    @Override
	    protected CrowdAccount doInBackground(String... params) 
	    {
	    	// params[0] is the domain that picks the engine and params[1] is the user id. This
	    	// runs off the UI thread.
	    	return Engines.getEngine(params[0]).getProfileAccountAndProjects(params[1]);
	    }
	    
	    @Override
	    protected void onPostExecute(CrowdAccount ca) 
	    {	
	    	if (ca != null)
	    	{
	    		DatabaseManager.getInstance().addCrowdAccount(ca);
	    		
	    		fetchProjectsForAccount(ca);
	    	}    	
	    	// The callback fires for a null result too, with null as its argument, so it is
	    	// reached whether or not the import stored anything.
	    	onCompletingProfileImport(ca);
	    }
	}
	
	private class ProfileSyncTask extends AsyncTask<String, Void, CrowdAccount>
	{
	    @Override
	    protected CrowdAccount doInBackground(String... params) 
	    {
	    	return Engines.getEngine(params[0]).getProfileAccountAndProjects(params[1]);
	    }
	    
	    @Override
	    protected void onPostExecute(CrowdAccount result) {
	          
		    	if (result != null)
		    	{
		    		// Sync updates rather than adds the account row, because it starts from
		    		// accounts that are already stored.
		    		DatabaseManager.getInstance().updateCrowdAccount(result);
		    		
		    		// now fetch each project and write to db
		    		fetchProjectsForAccount(result);
		    	}    	
		    	onCompletingProfileSync(result);
	    }
	}
	
	private class ProjectImportTask extends AsyncTask<String, Void, CrowdProject>
	{	
		
	    @Override
	    protected CrowdProject doInBackground(String... params) 
	    {
	    	CrowdProject project = null;
	    	try
	        {
	        	// Any exception from scraping is logged with the URL and leaves the result null,
	        	// so onPostExecute skips the project.
	        	project = Engines.processProject(params[0]);	
	        }
	        catch (Exception e){Log.e("ralnonia", params[0], e);}
	        
	        return project;
	    }
	
	     @Override
	     protected void onPostExecute(CrowdProject result) 
	     {
	    	 	if (result != null)
	    	 	{
	    	 		result.setBacked(true);
	    	 		// The database is checked again here because another task may have stored the
	    	 		// same URL since fetchProjectsForAccount looked. Only a newly added project
	    	 		// triggers onCompletingProjectImport.
	    	 		if (DatabaseManager.getInstance().getCrowdProjectWithUrl(result.getUrl()) == null)
	    	 		{
	    	 			DatabaseManager.getInstance().addCrowdProject(result);
	    	 			onCompletingProjectImport(result);
	    	 		}
	    	 		else DatabaseManager.getInstance().updateCrowdProject(result);
	    	 	}      
	     }
	}
	
	public abstract void onCompletingProfileImport(CrowdAccount ca);
	public abstract void onCompletingProfileSync(CrowdAccount ca);
	public abstract void onCompletingProfileDelete(CrowdAccount ca);
	public abstract void onCompletingProjectImport(CrowdProject cp);
	
	/**
	 * Called from onPostExecute, so it runs on the UI thread. Projects already stored are marked
	 * backed and updated right away, while each missing one gets its own import task, which marks
	 * it backed when it finishes.
	 */
	private void fetchProjectsForAccount(CrowdAccount ca)
	{
    	HashSet<String> projectLinks = ca.getProjectUrls();
    	for (String link: projectLinks)
    	{
    		CrowdProject cp = DatabaseManager.getInstance().getCrowdProjectWithUrl(link);
    		if (cp == null)
    		{
    			ProjectImportTask prTask = new ProjectImportTask();
    			prTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    		}
    		else
    		{
    			cp.setBacked(true);
    			DatabaseManager.getInstance().updateCrowdProject(cp);
    		}
    	}
	}
}

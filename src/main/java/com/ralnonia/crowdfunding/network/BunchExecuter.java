/*
 * Runs a project search and fills the list adapter with the matching projects. execute checks
 * connectivity and shows the shared progress display, then gets the set of project URLs from an
 * in-memory link cache or from a background search. scrape_project resolves each URL from the
 * project cache, then the database, then a background scrape. Each resolved project passes through
 * job_done, which keeps the adapter sorted by the index each URL was given as the set was
 * iterated, so rows settle in that order whatever order the tasks finish in. Both caches hold up
 * to 100 entries and live as long as this object.
 */
package com.ralnonia.crowdfunding.network;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.Toast;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.commons.Engines;
import com.ralnonia.crowdfunding.comparator.IndexComparator;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.listdemo3.ConnectionDetector;

import java.util.HashSet;

public class BunchExecuter 
{
	// maps url to CrowdProject
	private LruCache<String, CrowdProject> projectCache = new LruCache<String, CrowdProject>(100);
	/**
	 * Maps the joined search parameters to the set of project URLs that search returned.
	 */
	private LruCache<String, HashSet<String>> linkCache = new LruCache<String, HashSet<String>>(100);
	
	private MapListAdapter adapter;
	
	public BunchExecuter(MapListAdapter adapter)
	{
		this.adapter = adapter;
		// With this on, each add and sort in job_done refreshes the list at once.
		this.adapter.setNotifyOnChange(true);
	}
	
	private String getUrlKey(String ... params)
	{
		// Joins the parameters with slashes, e.g. ("tech", "art") gives "tech/art". At least one
		// parameter is required, since params[0] is read unconditionally.
		StringBuilder sb = new StringBuilder(params[0]);
		for (int i = 1;i < params.length; i++)
		{
			sb.append("/");
			sb.append(params[i]);
		}
		return sb.toString();
	}

    public void execute(String ... params)
    {
    	ConnectionDetector cd = new ConnectionDetector(adapter.getContext());
    	boolean connect = cd.isConnectingToInternet();
    	
    	// Without a connection only the toast is shown, even when the link cache already holds
    	// this search.
    	if (!connect)
    	{
    		Toast.makeText(adapter.getContext(), "Could not connect to the internet ...", Toast.LENGTH_LONG).show();
	    	
    		return;
    	}
    	   
		Commons.setItemSelection(0);
		Commons.getProgressHood().setSpinnerType(ProgressDialog.STYLE_SPINNER);
		Commons.getProgressHood().show();
    	
    	// A repeated search with the same parameters skips the network and reuses the cached URL
    	// set.
    	HashSet<String> urls = this.linkCache.get(getUrlKey(params));
    	
    	if (urls == null)
    	{
    		ProjectLinkTask projectLinkTask = new ProjectLinkTask(); 
    		projectLinkTask.execute(params);
    	}
    	else scrape_project(urls);	
    }
    
    @SuppressLint("NewApi")
	public void scrape_project(HashSet<String> urls)
    {
    	// Clearing the adapter also drops its filter backup, so a later filter starts from these
    	// new results.
    	adapter.clear();
    	int i = 1;
		for (String url: urls)
		{  
			CrowdProject cp = projectCache.get(url);
			if (cp != null)
			{
				// Indexes start at 1 and count every URL, whether it comes from the cache, the
				// database or a task, so each row keeps its own position.
				cp.setIndex(i++);
				job_done(cp);
				continue;
			}
			else
			{
				// try the database now
				cp = DatabaseManager.getInstance().getCrowdProjectWithUrl(url);
				if (cp != null)
				{
					projectCache.put(url,  cp);
					// A project read from the database is given the adapter through update and
					// marked populated, because job_done only shows populated projects.
					cp.update(adapter);
					cp.setPopulated(true);
					cp.setIndex(i++);
					job_done(cp);
					continue;
				}
			}
			
			// The index is fixed now, before the task runs, so sorting in job_done places late
			// arrivals correctly.
			SingleProjectTask task = new SingleProjectTask(i++);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}	
    }
    
    /**
     * Synchronized on this executer. An unpopulated project is dropped silently, and the first
     * populated one dismisses the progress display.
     */
    private synchronized void job_done(CrowdProject cp)
    {
    	if (cp.isPopulated())
    	{
			adapter.add(cp);
			adapter.sort(new IndexComparator());
			Commons.setItemCount(adapter.getCount());
			if (Commons.getProgressHood().isShowing())
				Commons.getProgressHood().dismiss();
	    }
	}
    
    class ProjectLinkTask extends AsyncTask<String, Void, HashSet<String> >
    {
    	@Override
        protected HashSet<String> doInBackground(String... params) 
        {       
    		HashSet<String> set = null;
    		try
    		{
    			set = Engines.searchProject(params);
    			// Only a search that returns without throwing is cached; a failure returns null.
    			linkCache.put(getUrlKey(params), set);
    		}catch (Exception e){set = null;}
    		
    		return set;
        }    		
        
        @SuppressLint("InlinedApi") 
    	@Override
       protected void onPostExecute(HashSet<String> result) 
       {
    	    if (result != null) 
    	    {
    	    	scrape_project(result);
    	    }
    	    else Toast.makeText(adapter.getContext(), "Could not load the projects ...", Toast.LENGTH_LONG).show();
    	    // job_done dismisses the progress display only for a fetched project, so a failed search
    	    // or one that found nothing dismisses it here.
    	    if (result == null || result.isEmpty())
    	    	Commons.getProgressHood().dismiss();
       }
    }
    
	class SingleProjectTask extends AsyncTask<String, Void, CrowdProject> 
    {  
        private int index;
        
        SingleProjectTask(int i){this.index = i;}
		
        @Override
        protected CrowdProject doInBackground(String ... params) 
        {
        	CrowdProject project = null;
        	try
            {
            	project = Engines.processProject(params[0]);	
            }
            catch (Exception e)
            {
            	// A failed scrape leaves a gap in the indexes, and that row never appears.
            	Log.e("ralnonia", params[0]);
            }
            
            return project;
        }

         @Override
         protected void onPostExecute(CrowdProject result) 
         {
        	    if (result != null)
        	    {
        	    	result.setIndex(this.index);
        	    	// Cached under the project's own URL, so a repeated search can reuse it
        	    	// without scraping.
        	    	BunchExecuter.this.projectCache.put(result.getUrl(), result);
        	    	job_done(result); 
        	    }     
         }
    }
}

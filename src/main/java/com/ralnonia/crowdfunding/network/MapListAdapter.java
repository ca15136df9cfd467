/*
 * Binds crowd projects to list rows and filters them by free text. getView fills a row with the
 * project's texts, funding progress, thumbnail and action icons. Their click handlers open the
 * video, project page, updates or comments screen, or toggle the favorite flag in the database.
 * The adapter and this class share one ArrayList, projects, so the filter works by clearing and
 * refilling that list. The first filtering copies the full list into backupList, each later query
 * filters that copy, and clear discards it.
 */
package com.ralnonia.crowdfunding.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.commons.Engines;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.crowdfunding.kimono.IndiegogoPitchVideoTask;
import com.ralnonia.listdemo3.R;
import com.ralnonia.listdemo3.VideoDisplayActivity;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import pl.charmas.android.tagview.TagView;

public class MapListAdapter extends ArrayAdapter<CrowdProject> implements Filterable 
	{
		private Activity activity;
		private LayoutInflater inflater;
		/**
		 * This is the same list object handed to ArrayAdapter, so changes made through add, clear
		 * or the filter are seen both by the adapter and here.
		 */
		private ArrayList<CrowdProject> projects;
		private CrowdProjectFilter cpFilter;
		/**
		 * Holds only the last row that getView bound, so the click handlers read the row by
		 * position instead.
		 */
		private CrowdProject cp;
		/**
		 * The full, unfiltered list copied on the first filtering. It is null until then and again
		 * after clear.
		 */
		private ArrayList<CrowdProject> backupList;
		private View currentView;

		public MapListAdapter(Context context, ArrayList<CrowdProject> projects)
		{
			super(context, R.layout.feed_item, projects);
			activity = (Activity) context;
			this.projects = projects;
		}
		
		/**
		 * Works on currentView, so it only makes sense while getView is binding a row.
		 */
		private void setTextView(int id, String value)
		{
			TextView tv = ((TextView) currentView.findViewById(id));
			tv.setText(value);
		}
		
		@Override
		public void clear()
		{
			super.clear();
			// A new result set invalidates the copy, so the next filter rebuilds it from the fresh
			// list.
			backupList = null;
		}
		
		@Override
		public Filter getFilter()
		{
			if (cpFilter == null)
				cpFilter = new CrowdProjectFilter();
			
			return cpFilter;
		}
		@SuppressLint({ "NewApi", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if (inflater == null)
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled row is reused as it is; the code below sets each of its views again, so
			// values from its previous project are overwritten.
			currentView = (convertView == null) ? inflater.inflate(R.layout.feed_item, null, false) : convertView;
			cp = projects.get(position);
			
			String fund_raised = "";
			// A raised amount that is null or empty shows as blank; any other value goes through
			// the currency formatter.
			if (cp.getFundRaised() != null && !cp.getFundRaised().equals(""))
				fund_raised = Commons.formatToCurrency(cp.getFundRaised());
			
			String fund_target = "";
			if (cp.getFundTarget() != null && !cp.getFundTarget().equals(""))
				fund_target = Commons.formatToCurrency(cp.getFundTarget());
			
			String currency = cp.getCurrency();
			
			NumberProgressBar progress = ((NumberProgressBar) currentView.findViewById(R.id.number_progress_bar));
			
			String cpRaised = "";
			// Only the digits are kept, e.g. "$12,345" becomes "12345". A digit string beyond
			// Integer.MAX_VALUE makes parseInt throw.
			if (cp.getFundRaised() != null && !cp.getFundRaised().equals(""))
				cpRaised = cp.getFundRaised().replaceAll("[^0-9]", "");
			
			// The max is set first, and the progress is at most the max, because the bar ignores a
			// progress above its current max: a project at or over its target shows a full bar. A
			// target with no digits gives the bar's default max of 100 and an empty bar.
			String cpTarget = (cp.getFundTarget() == null) ? "" : cp.getFundTarget().replaceAll("[^0-9]", "");
			// For a target of "$10,000" and raised "$2,500", the bar gets a max of 10000 and a
			// progress of 2500, so it is a quarter full.
			progress.setMax(cpTarget.equals("") ? 100 : Integer.parseInt(cpTarget));
			progress.setProgress(Math.min(progress.getMax(), cpRaised.equals("") || cpTarget.equals("") ? 0 : Integer.parseInt(cpRaised)));
			
			setTextView(R.id.name, cp.getName());
			setTextView(R.id.timestamp, cp.getTimeLeft());
			setTextView(R.id.txtStatusMsg, cp.getTagLine());
			// Each box puts its label on the first line and the amount with its currency on the
			// second.
			setTextView(R.id.txtRaised, "Raised\n" + fund_raised + " " + currency);
			setTextView(R.id.txtTarget, "Target\n" + fund_target + " " + currency);
			setTextView(R.id.txtBacker, "Backers\n" + cp.getBackers());
			
			// A new rounded-corner transformation is built for every bind. Picasso then loads the
			// thumbnail asynchronously, fitted to the view.
			Transformation transformation = new RoundedTransformationBuilder()
		    .borderColor(Color.DKGRAY)
		    .borderWidthDp(1)
		    .cornerRadiusDp(10)
		    .oval(false)
		    .build();
			
		    ImageView imgThumb = (ImageView) currentView.findViewById(R.id.profilePic);
		    Picasso.with(currentView.getContext()).load(cp.getThumbUrl()).fit().transform(transformation).into(imgThumb);
		    imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);

			ImageView btnPlay = (ImageView) currentView.findViewById(R.id.imgPlay);
			btnPlay.setOnClickListener(new View.OnClickListener() 
			{
							 
				@Override
				public void onClick(View v) 
				{
					// Reads the row by position, because the field cp points at whichever row
					// getView bound last.
					if (!projects.get(position).getVideoUrl().equals(""))
					{	
						CrowdProject d = projects.get(position);
						d.showVideo(getContext());
					}
				}
			});
			
			// INVISIBLE keeps the icon's space, so the row layout stays the same whether or not
			// there is a video.
			if (cp.getVideoUrl().equals(""))
				btnPlay.setVisibility(View.INVISIBLE);
			else
				btnPlay.setVisibility(View.VISIBLE);
			
			// Domains are matched by substring, and a domain naming neither site leaves logo_id at
			// 0.
			int logo_id = 0;
			String domain = projects.get(position).getDomain();
			if (domain.contains("indiegogo"))
				logo_id = R.drawable.indiegogo_logo;
			else if (domain.contains("kickstarter"))
				logo_id = R.drawable.kickstarter_icon;
	
			ImageView logo = (ImageView) currentView.findViewById(R.id.imgLogo);	
			logo.setBackground(activity.getResources().getDrawable(logo_id));
			// Clicking the logo opens the project page itself in VideoDisplayActivity, using the
			// same URL for both the page and the share link.
			logo.setOnClickListener(new View.OnClickListener() 
			{			 
				@Override
				public void onClick(View v) 
				{
					String url = projects.get(position).getUrl();
					String title = projects.get(position).getName();
					
					Intent intent = new Intent(activity, VideoDisplayActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("share_url", url);
					intent.putExtra("title", title);
				
					activity.startActivity(intent);
				}
			});
	
			ImageView update = (ImageView) currentView.findViewById(R.id.imgUpdate);
			// For non-indiegogo projects this visibility is overridden below by the stored
			// setting.
			update.setVisibility(cp.getDomain().contains("indiegogo") ? View.INVISIBLE : View.VISIBLE);
			update.setOnClickListener(new View.OnClickListener() 
			{			 
				@Override
				public void onClick(View v) 
				{
					CrowdProject proj = projects.get(position);
					String url = proj.getUrl();
					String title = proj.getName();
					String domain = proj.getDomain();
					// The engine for the domain supplies a path that is appended to the project
					// URL, while the share link stays the plain project URL.
					String updateUrl = url + Engines.getEngine(domain).getRelativeUpdateUrl();

					Intent intent = new Intent(activity, VideoDisplayActivity.class);
					intent.putExtra("url", updateUrl);
					intent.putExtra("share_url", url);
					intent.putExtra("title", title);
					
					activity.startActivity(intent);
				}
			});
			
			ImageView comment = (ImageView) currentView.findViewById(R.id.imgComment);
			comment.setVisibility(cp.getDomain().contains("indiegogo") ? View.INVISIBLE : View.VISIBLE);
			comment.setOnClickListener(new View.OnClickListener() 
			{			 
				@Override
				public void onClick(View v) 
				{		
					CrowdProject proj = projects.get(position);
					String url = proj.getUrl();
					String title = proj.getName();
					String domain = proj.getDomain();
					String commentUrl = url + Engines.getEngine(domain).getRelativeCommentUrl();
	
					Intent intent = new Intent(activity, VideoDisplayActivity.class);
					intent.putExtra("url", commentUrl);
					intent.putExtra("share_url", url);
					intent.putExtra("title", title);
					
					activity.startActivity(intent);
				}
			});
			
			// The update and comment icons and the pitch-video step are enabled only when the
			// integer stored under "ralnonia" equals 8020.
			final boolean ralnonia = (Commons.getInt("ralnonia", 0) == 8020) ? true : false;
			int show = (ralnonia) ? View.VISIBLE : View.INVISIBLE;
			
			// Indiegogo rows keep both icons hidden whatever the setting; for other rows the
			// setting alone decides.
			if (!cp.getDomain().contains("indiegogo"))
			{
				update.setVisibility(show);
				comment.setVisibility(show);
			}
	
			final ImageView imgFav = (ImageView) currentView.findViewById(R.id.imgFavorite);
			int favIcon = cp.isFavorite() ? R.drawable.star48 : R.drawable.star_outline48;
			
			imgFav.setBackground(activity.getResources().getDrawable(favIcon));
			
			imgFav.setOnClickListener(new View.OnClickListener() 
			{							 
				@Override
				public void onClick(View v) 
				{
					// Reads the row again at click time and changes that project object in place,
					// so the shown list and the database write see the same state.
					CrowdProject cp = projects.get(position);
					if (cp.isFavorite())
					{
						cp.setFavorite(false);
						imgFav.setBackground(activity.getResources().getDrawable(R.drawable.star_outline48));
					    // Unfavoriting deletes the row only when isDeletableFromDb allows it;
					    // otherwise it saves the cleared flag.
					    if (cp.isDeletableFromDb())
					    	DatabaseManager.getInstance().deleteCrowdProject(cp);
					    else
					    	DatabaseManager.getInstance().updateCrowdProject(cp);
						Toast.makeText(activity, "Removed \"" + cp.getName() + "\" from favorites", Toast.LENGTH_SHORT).show();
					}
					else 
					{
						cp.setFavorite(true);
						imgFav.setBackground(activity.getResources().getDrawable(R.drawable.star48));
						// Favoriting adds the project if its URL is not stored yet and otherwise
						// updates the stored row, so this path does not add a second row for a
						// stored URL.
						if (DatabaseManager.getInstance().getCrowdProjectWithUrl(cp.getUrl()) == null)
							DatabaseManager.getInstance().addCrowdProject(cp);
						else DatabaseManager.getInstance().updateCrowdProject(cp);
						
						Toast.makeText(activity, "Added \"" + cp.getName() + "\" to favorites", Toast.LENGTH_SHORT).show();
						
						// now start video processing
						if (ralnonia && cp.getDomain().equals("indiegogo.com") && cp.getVideoUrl().equals(""))
						{
							IndiegogoPitchVideoTask pitch = new IndiegogoPitchVideoTask();
							pitch.process(cp);
						}
					}
				}
			});
			
			TagView tv = (TagView) currentView.findViewById(R.id.tags_view);
			// The two tags are the project's list index followed by its category.
			TagView.Tag[] tags = new TagView.Tag[2];
			tags[0] = new TagView.Tag(Integer.toString(cp.getIndex()), Color.parseColor("#efe0b9"));
			tags[1] = new TagView.Tag(cp.getCategory(), Color.parseColor("#ffa500"));
			tv.setTags(tags, " ");
			
			return currentView;
		}

		private class CrowdProjectFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{			
				FilterResults results = new Filter.FilterResults();
				// Built lazily, so it holds the list as it was when filtering first ran.
				// performFiltering runs on a worker thread, and this copy is where every later
				// query starts.
				if (backupList == null)
				{
					backupList = new ArrayList<CrowdProject>();
					backupList.addAll(projects);
				}
				
				// An empty query restores the whole backup.
				if (constraint == null || constraint.length() == 0)
				{
					results.values = backupList;
					results.count = backupList.size();
				}
				else 
				{
					// A project is kept if any word of the query appears in any of its String
					// getters, ignoring case. For example, "tinker robot" keeps a project named
					// "Tinkerbots".
					List<CrowdProject> nProjectList = new ArrayList<CrowdProject>();
					for (CrowdProject cp : backupList)
						if (ReflectUtils.search(cp, constraint.toString()))
							nProjectList.add(cp);
					
					results.values = nProjectList;
					results.count = nProjectList.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				// With no matches the shown list is emptied and invalidated.
				if (results.count == 0)
				{
					projects.clear();
					notifyDataSetInvalidated();
				}
				else
				{
					projects.clear();
					// The results are copied into projects rather than replacing the list, because
					// the adapter holds that same list object; for an empty query they come from
					// backupList, which stays intact.
					projects.addAll((ArrayList<CrowdProject>) results.values);
					notifyDataSetChanged();
				}
				// The shared item count follows the filtered size, including zero.
				Commons.setItemCount(results.count);
			}

		}
}

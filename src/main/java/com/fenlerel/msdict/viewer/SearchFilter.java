/*
 * Filters a FilterSource's entries against a query incrementally on a Handler. search posts a
 * FilterTask after 500 ms. Each run scans up to 100 entries, strips HTML tags from each raw key
 * and tests it with the matcher chosen by filterMode, then reposts itself after 10 ms. A match
 * ends the run early, records the entry's source index in matchIndices and notifies the listener.
 * While a task exists, mapToSource and getMatchCount read matchIndices; without one, indices pass
 * straight through.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.dictionary.DictIndex;
import com.fenlerel.msdict.dictionary.TextMatcher;
import com.fenlerel.msdict.viewer.html.HtmlFormatter;

import java.util.Vector;

public class SearchFilter
{
	public interface FilterListener
	{
		void onMatchFound();
		void onFilterComplete();
	}

	public interface FilterSource
	{
		String getWord(int index);
		int getCount();
		String getRawKey(int i);
		String getSourceName();
		DictIndex getFilterOptions();
	}

	/**
	 * Scans from position onward; query is fixed when the task is created.
	 */
	class FilterTask implements Runnable
	{
		int position = 0;
		String query;

		public FilterTask(String query)
		{
			this.query = query;
		}

		boolean isComplete()
		{
			return position >= source.getCount();
		}

		void moveToEnd()
		{
			position = source.getCount();
		}

		@Override
		public void run()
		{
			if (isComplete())
			{
				return;
			}
			// Example: position 200 gives end 300, so one run covers indices 200 to 299 unless a
			// match or the end comes first.
			int end = position + 100;
			while (position < end)
			{
				String s = source.getRawKey(position);
				s= s == null ? null : HtmlFormatter.stripTags(s);
				// A null key ends the run without reposting, so the task stays incomplete until
				// scheduleFilter posts it again.
				if(s == null)
				{
					return;
				}

				boolean match = false;

				// An entry is tested only when the filter's own query from setQuery is null or
				// equals that entry's word; otherwise match stays false.
				if (SearchFilter.this.query == null || SearchFilter.this.query.equals(source.getWord(position)))
				{
					switch (filterMode)
					{
						case 1: // text match
							match = TextMatcher.matchesWithErrors(s, query);
							break;
						case 2: // word match
							match = TextMatcher.matchesWords(s, query, source.getFilterOptions(), source.getSourceName());
							break;
						case 3: // pattern match
							match = TextMatcher.matchesPattern(s, query);
							break;
						default:
							throw new RuntimeException("Invalid fiter Mode");
					}
				}

				if (match)
				{
					matchIndices.add(Integer.valueOf(position));
					// Advances past the match and returns without reposting, so scanning resumes
					// only when scheduleFilter or runFilterNow posts the task.
					++position;
					listener.onMatchFound();
					if (isComplete())
					{
						listener.onFilterComplete();
					}
					return;
				}

				++position;
				if (isComplete())
				{
					listener.onFilterComplete();
					return;
				}
			}

			// Reposted only after a full slice with no match.
			handler.postDelayed(this, 10);
		}
	}

	Vector<Integer> matchIndices = new Vector<Integer>();

	Handler handler = new Handler();

	FilterSource source;
	FilterTask pendingTask;
	FilterListener listener;
	String query = null;
	int filterMode;

	public SearchFilter(FilterSource source, FilterListener listener, int mode)
	{
		this.source = source;
		this.listener = listener;
		this.filterMode = mode;
	}

	public String getQuery()
	{
		return query;
	}

	public void setFilterMode(int mode)
	{
		if(filterMode == mode)
		{
			return;
		}
		// Drops the matches and the task, so mapToSource passes indices through until the next
		// search.
		filterMode = mode;
		matchIndices.clear();

		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
		}
		pendingTask = null;
	}

	public void setQuery(String query)
	{
		this.query = query;
		matchIndices.clear();

		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
		}
		pendingTask = null;
	}

	public int getFilterMode()
	{
		return filterMode;
	}

	/**
	 * With a task, index is a position in matchIndices: matches [4, 17] map 1 to 17. Without one,
	 * index is returned unchanged.
	 */
	public int mapToSource(int index)
	{
		if (pendingTask != null)
		{
			return matchIndices.get(index).intValue();
		}
		else
		{
			return index;
		}
	}

	public void search(String query)
	{
		query = query.trim();

		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}

		// An empty query with no setQuery restriction, or "*" in pattern mode, means no filtering:
		// pendingTask stays null, so getMatchCount returns -1.
		if ((this.query == null && query.length() == 0) ||
			(filterMode == 3 && query.equals("*")))
		{
			listener.onMatchFound();
			listener.onFilterComplete();
			return;
		}

		matchIndices.removeAllElements();

		// Lets the listener show the emptied result list before the 500 ms delay.
		listener.onMatchFound();

		pendingTask = new FilterTask(query);
		handler.postDelayed(pendingTask, 500);
	}

	public int getMatchCount()
	{
		if (pendingTask == null)
		{
			// -1 means no filter is active, unlike 0, which means no matches yet.
			return -1;
		}
		else
		{
			return matchIndices.size();
		}
	}

	public boolean scheduleFilter(int delay)
	{
		if (pendingTask == null || pendingTask.isComplete())
		{
			return false;
		}
		else
		{
			handler.removeCallbacks(pendingTask);
			handler.postDelayed(pendingTask, delay);
			return true;
		}
	}

	public String getPendingQuery()
	{
		if(pendingTask != null)
		{
			return pendingTask.query;
		}

		return null;
	}

	public boolean runFilterNow()
	{
		return scheduleFilter(0);
	}

	public void cancel()
	{
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			matchIndices.removeAllElements();
			pendingTask = null;

			listener.onMatchFound();
			listener.onFilterComplete();
		}
	}

	/**
	 * Keeps the matches found so far and the task, so mapToSource still goes through matchIndices.
	 */
	public void skipToEnd()
	{
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			pendingTask.moveToEnd();
			listener.onFilterComplete();
		}
	}

	public boolean isFiltering()
	{
		return pendingTask != null && !pendingTask.isComplete();
	}
}

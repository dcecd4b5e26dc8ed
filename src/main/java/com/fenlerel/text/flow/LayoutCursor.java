/*
 * Walks a chain of layout runs as a current run plus an offset into its text, skipping runs that
 * have no text and counting the characters it has passed.
 */
package com.fenlerel.text.flow;

import com.fenlerel.layout.Element;
import com.fenlerel.layout.TextBlock2;

public class LayoutCursor
{
	Element run;
	Element nextRun;
	int offset, consumed;
	/**
	 * Returns the characters actually passed, fewer than count only when the runs run out; landing
	 * exactly on a run's end moves on to the next text run at offset 0.
	 */
	public int advance(int count)
	{
		int n = 0;
		while (n < count && run != null)
		{
			int len = run.getTextLength() - offset;
			if (len > count - n)
			{
				offset += count - n;
				n = count;
			}
			else
			{
				n += run.getTextLength() - offset;
				offset = 0;
				// skip runs without text
				do
				{
					run = TextBlock2.findNextNode(run, nextRun);
				}
				while (run != null && run.getTextLength() == 0);
			}			
		}			
		consumed += n;
		return n;
	}
	public Element getRun()
	{
		return run;
	}
	public int getOffset()
	{
		return offset;
	}
	public int getConsumed()
	{
		return consumed;
	}
	public boolean reset(Element first, Element next)
	{
		nextRun = next;
		run = first;
		offset = 0;
		consumed = 0;
		while (run != null && run.getTextLength() == 0)
		{
			run = TextBlock2.findNextNode(run, nextRun);
		}			
		return run != null;		
	}
}

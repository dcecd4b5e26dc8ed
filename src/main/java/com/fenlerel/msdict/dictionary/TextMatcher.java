package com.fenlerel.msdict.dictionary;

import com.fenlerel.debug.Assert;

public class TextMatcher
{
  /**
   * If a group opened by openChar starts at position, optionally after one space, returns the
   * index just past the first closeChar, or text.length() if none follows; otherwise returns
   * position. Example: "ab (cd)e" from 2 gives 7.
   */
  static int skipGroup(String text, int position, char openChar, char closeChar)
  { 
    Assert.check(closeChar!=Character.MIN_VALUE);
    int i = position; 
    if (i == text.length()) 
        return i; 
    if ((
        (((text.length() > i+1) && (text.charAt(i) == ' ')) && (text.charAt(i+1) == openChar)) ||
        ((text.charAt(i) == openChar))
       )) 
    { 
        // The loop starts at i+1, so when a space precedes the group the scan begins on openChar
        // itself, which cannot equal closeChar.
        for (i = i+1; i < text.length(); i++) 
          if (text.charAt(i) == closeChar)
          { i++; 
            break; 
          }
    } 
    return i; 
  } 
  
  /**
   * Reads a string one folded character at a time. In strip mode bracket groups are skipped;
   * otherwise bracketed records that the cursor reached a group.
   */
  static class CharCursor
  { String text;
    int position;
    boolean bracketed;
    
    /* if set, will strip brackets */
    boolean stripBrackets;

    public CharCursor(CharCursor other)
    { this.text = other.text;
      this.position = other.position;
      this.bracketed = other.bracketed;
      this.stripBrackets = other.stripBrackets;
    }
    public CharCursor(String text, int position, boolean stripBrackets)
    { this.text = text;
      this.position = position;
      this.stripBrackets = stripBrackets;
      this.bracketed = false;
    }
    public CharCursor(String text, boolean autoOverride)
    { this.text = text;
      this.stripBrackets = autoOverride;
      this.bracketed = false;
      this.position = 0;
    }
    /**
     * Works on the given text and position, not the fields. Strip mode returns the position after
     * any run of groups. Otherwise the position is unchanged, and bracketed is set if a group
     * starts there.
     */
    int advance(String text, int position)
    {
    	if (stripBrackets)
    	{
    	    // Repeats so consecutive groups are all skipped, e.g. "(a)[b] (c)x" stops at 'x'.
    	    for (;;)
    	    { 
    	    	int pos2 = skipGroup(text, position, '(', ')'); 
    	    	pos2 = skipGroup(text, pos2, '[', ']'); 
    	        if (position == pos2) 
    	          break; 

    	    	position = pos2;
    	    }

    	} else if (!bracketed)
    	{ if (text.length() <= position)
    		return position;
    	  if ((
    	      (((text.length() > position+1) && (text.charAt(position) == ' ')) && (text.charAt(position+1) == '(')) ||
    	      ((text.charAt(position) == '(')) ||
    	      (((text.length() > position+1) && (text.charAt(position) == ' ')) && (text.charAt(position+1) == '[')) ||
    	      ((text.charAt(position) == '['))
    	    )) 
    	    bracketed = true;
    	}

    	return position;
    }
        
    public boolean isBracketed()
    { return bracketed;
    }
    int getPosition()
    {
    	return position;
    }
    char nextChar()
    { 
    	int result;
    	if (position == text.length())
    		return Character.MIN_VALUE;
    	
        // Advancing can skip a trailing group up to the end, so the end is checked again.
        position = advance(text, position);
        if (position == text.length())
          return Character.MIN_VALUE;
        result = (int)text.charAt(position++);
        //Convert upper case to lower case
        //XXX: need more complete unicode support
        if (result >= 'A' && result <= 'Z')
        { 
        	result += 'a' - 'A';
        } else
        if (result >= '\u00C0' && result <= '\u00D6')
        { 
        	result += '\u00E0' - '\u00C0';
        } else
        if (result >= '\u00D8' && result <= '\u00DD')
        { 
        	result += '\u00F8' - '\u00D8';
        }
        
        return (char)result;
    }
    
    void reset()
    { position = 0;
      bracketed = false;
    }

    // return the advanced chars as if this is the pattern
    int countChars()
    {  int count = 0;
       String text = this.text;
       // Counts from index 0 whatever the current position, and may set bracketed as a side
       // effect.
       int position = advance(text, 0);
       while (position < this.text.length())
       { 
    	  count++;
    	  position = advance(this.text, position+1);
       }
       return count;
    }

  }

  
  /*
   * This matching algorithm tries to match a given text against a given pattern by iterating through each character in the text and the pattern
  */
  static boolean matchCursors(CharCursor cursor1, CharCursor cursor2)
  {
	// the first char from each cursor.
	char cc1 = cursor1.nextChar();
	char cc2 = cursor2.nextChar();
	
	// An empty pattern matches any text. Otherwise the pattern must match the start of some word
	// in the text.
	if (cc2 == Character.MIN_VALUE)
		return true;
	
    //XXX: need more complete unicode support
	char skipLetters[] = { ' ', '-', ',', '.', (char)0xA0 };
	
	// this is used as a flag that allows a skipping to the next word.
	boolean lastLetterMatched = false;
	
	
	while(cc1 != Character.MIN_VALUE)
	{
		// After a mismatch, text is skipped up to and including a separator, so the pattern is
		// retried only at word starts.
		if (lastLetterMatched)
		{
			// check if you reached a skip letter
			boolean hasMatchedSkipLetter = false;
			for(int i = 0; i< skipLetters.length; i++)
			{
				if (skipLetters[i] == cc1)
				{
					hasMatchedSkipLetter = true;
					break;
				}
			}
			if (hasMatchedSkipLetter)
			{
				// since you got to a skipping letter, turn off the flag
				lastLetterMatched = false;
			}
			
			// get next text char
			cc1 = cursor1.nextChar();
		}
		else
		{
			// if letters match, get the net and keep flag off
			if (cc1 == cc2)
			{
				cc1 = cursor1.nextChar();
				cc2 = cursor2.nextChar();
			}
			else
			{
				// no match+error => start from the next word.
				if (cc2 == Character.MIN_VALUE)
					return true;
				// cc1 is left for the skipping mode, so a separator here still ends the word.
				// reset the pattern to its beginning and change the flag to enter the skipping mode
				cursor2.reset();
				cc2 = cursor2.nextChar();
				lastLetterMatched = true;
			}
		}
	}
	
	// return true if the pattern has been exhausted
	return cc2 == Character.MIN_VALUE;
  }

  public static boolean matches(String text, String pattern)
  { 
	// two cursors for each string considering the pattern and text positions

    CharCursor patternCursor = new CharCursor(pattern, false);
    CharCursor textCursor = new CharCursor(text, false);
    
    if (matchCursors(textCursor, patternCursor))
    	return true;
    
    // The second pass runs only when the text reached a bracket group during the first pass and
    // the pattern did not.
    if (patternCursor.isBracketed() || !textCursor.isBracketed())
    	return false;
    

    // Only the text strips brackets; the pattern cursor keeps its mode and is rewound.
    textCursor = new CharCursor(text, true);
    patternCursor.reset();
    return matchCursors(textCursor, patternCursor);
  }
  
  
  /*
   * Matches the word against a set of words, always trying to match on one word before splitting.
  */
  public static boolean matchesWords(String text, String pattern, DictIndex dictIndex, String filterEncoding)
  { 
	// Without an index or encoding this falls back to matches(). The split class also contains
	// '|', and a leading separator gives an empty first word.
	if(dictIndex==null || filterEncoding==null)
		return matches(text, pattern);
    boolean ret = false;
    try {
    	String[] words;
    	//Split valid words
        words = text.split("[ |\\-|,|\\.|\u00A0]++");
    	
        byte[][] wordsb = new byte[words.length][];
        byte[] patternb;
        for (int i = 0; i < words.length; i++)
        	wordsb[i] = words[i].getBytes(filterEncoding);
        patternb = pattern.getBytes(filterEncoding);
    	ret = false;
    	for (byte[] word : wordsb)
    	{
    		if (dictIndex.startsWithAnySection(word, patternb))
    		{
    			ret = true;
    		}
    	}
    	// Otherwise, when both sides have several words, every pattern word must prefix some text
    	// word.
    	if (!ret && wordsb.length > 1)
    	{
	        String[] patternWords;
    		patternWords = pattern.split("[ |\\-|,|\\.|\u00A0]++");
    		if (patternWords.length > 1)
    		{
    	        byte[][] wordsPb = new byte[patternWords.length][];
    	        for (int i = 0; i < patternWords.length; i++)
    	      	  wordsPb[i] = patternWords[i].getBytes(filterEncoding);
    			for (byte[] wordp : wordsPb)
    			{
    	        	ret = false;
    	        	for (byte[] word : wordsb)
    	    		{
    	    			if (dictIndex.startsWithAnySection(word, wordp))
    	    			{
    	    				ret = true;
    	    				break;
    	    			}
    	    		}
    				if (ret == false)
    					return ret;
    			}
    		}
    	}
    }
    catch (Exception e)
    {
    }
    // Any exception ends matching; this returns whatever result was reached, false if encoding
    // failed.
    return ret;
  }
  
  static boolean matchWithErrors(CharCursor cursor1, CharCursor cursor2)
  {
	// Error budget is a third of the pattern's character count, e.g. 7 characters allow 2 errors;
	// under 3 allow none.
	int errors = cursor2.countChars()/3;
	
	// get next letter from each cursor
	char cc1 = cursor1.nextChar();
	char cc2 = cursor2.nextChar();
	
	// keep on comparing until one cursor has exhausted
    while(cc1 != Character.MIN_VALUE)
    { 
        if (cc1 == cc2)
        {
          cc1 = cursor1.nextChar();
          cc2 = cursor2.nextChar();
          continue;
        }
        
        /* cc1!=cc2 */
        if (errors == 0)
          return false;
        
        errors--;
        
        // Text left after the pattern ends costs one error per character, so the whole text has to
        // be accounted for.
        if (cc2 == Character.MIN_VALUE)
        {
        	cc1 = cursor1.nextChar();
        	continue;
        }

        // Copies are used for one-character look-ahead so the real cursors do not move.
        CharCursor nextText = new CharCursor(cursor1);
        char ncc1 = nextText.nextChar();
        CharCursor nextPattern = new CharCursor(cursor2);
        char ncc2 = nextPattern.nextChar();
        
        if (ncc1 == cc2)
        { /* Replace (cc1)cc2 with (cc2)cc1 */
          cc1 = cursor1.nextChar();
        } else
        if (ncc2 == cc1)
        { /* Remove ncc2 from the pattern */
          cc2 = cursor2.nextChar();
        } else
        { /* Replace cc1 with cc2 */
          cc1 = cursor1.nextChar();
          cc2 = cursor2.nextChar();
        }
    }
    
    /* Remove unmatched pattern tail */
    while (cc2 != Character.MIN_VALUE)
    { cc2 = cursor2.nextChar();
      
      // Each leftover pattern character costs one error.
      if (--errors < 0)
        return false;
    }
    
    Assert.check(errors >= 0);
    return true;
  }
  

  public static boolean matchesWithErrors(String text, String pattern)
  { CharCursor textCursor = new CharCursor(text, false);
    CharCursor patternCursor = new CharCursor(pattern, false);
    
    if (matchWithErrors(textCursor, patternCursor))
      return true;
    
     
    // Unlike matches(), the retry depends only on the text having reached a bracket group.
    if (!textCursor.isBracketed())
      return false;
        
    textCursor = new CharCursor(text, true);
    patternCursor.reset();
    return matchWithErrors(textCursor, patternCursor);
  }
   
  public static boolean matchesPattern(String text, String pattern)
  { 
    return matchFrom(text, 0, pattern, 0);
  }  
   
  /**
   * Glob match: '?' takes exactly one character, '*' any run including none. pptr must be inside
   * the pattern on entry.
   */
  static boolean matchFrom(String s, int sptr, String pattern, int pptr)
  {
    Assert.check(pattern.length() > pptr);
    for (;;)
    { 
	  if (pattern.length() > pptr && pattern.charAt(pptr) == '?')
	  { if (sptr == s.length())
	      return false;
	    sptr++;
	    pptr++;
	    continue;
	  }
	
	  if (pattern.length() > pptr && pattern.charAt(pptr) == '*')
	  { 
	    /* '*' as the last character covers the rest */
		pptr++;
		if (pattern.length() == pptr)
	      return true;
	    while (sptr < s.length())
	    { if (matchFrom(s, sptr, pattern, pptr))
	        return true;
	      sptr++;
	    }
	    // sptr is now at the end of s, so the rest of the pattern must match empty text.
	    return matchFrom(s, sptr, pattern, pptr);
	  }
	  
	  CharCursor sc = new CharCursor(s, sptr, false);
	  CharCursor pc = new CharCursor(pattern, pptr, false);
	  
      if (sc.nextChar() == pc.nextChar())
      { sptr = sc.getPosition();
      } else
      if (sc.isBracketed())
      { sc = new CharCursor(s, sptr, true);
    	// Retries with the text's bracket groups skipped; the pattern is never stripped.
    	if (sc.nextChar() == new CharCursor(pattern, pptr, false).nextChar())
    	{ sptr = sc.getPosition();
    	} else
    	{ return false;
    	}
      } else
      { return false;
      }
      
      // Reached with pptr at the end only when both cursors returned the end marker, so pattern
      // and text end together.
      if (pptr == pattern.length())
    	  return true;
      pptr++;
    }

  }
}

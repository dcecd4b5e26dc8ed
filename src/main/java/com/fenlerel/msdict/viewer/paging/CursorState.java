package com.fenlerel.msdict.viewer.paging;

import com.fenlerel.debug.Assert;

import java.util.Random;

/** Class to keep track of questions
 *  For a vocabulary quiz
 */
public class CursorState {
	/** number of questions */
	int size = 0;
	/** current position */
	int position;
	/** whether the questions are presented in shuffled order */
	boolean shuffle;
	/** array holding info for each question: 1 = right, 2 = wrong, 4 = marked */
	byte[] flags;
	
	/** shuffled order or null */
	int[] shuffled;

	/** 
	 * vocab notecard constructor 
	 */
	public CursorState(int size, boolean shuffle) {
		this.size = size;
		this.shuffle = shuffle;
		position = 0;
		// Flags are indexed by position, not by shuffled question index, so an answer stays with
		// the step at which it was given.
		flags = new byte[size];
		if (shuffle) {
			// createShuffleOrder writes shuffled[0], so size must be at least 1 when shuffle is
			// true.
			createShuffleOrder();
		}
	}

	/**
	 * produce a random order for the questions to be presented in
	 */
	private void createShuffleOrder() {
		shuffled = new int[size];
		Random rand = new Random();

		shuffled[0] = 0;
		// Inside-out shuffle: each new i goes to a random slot j <= i, and the old value at j
		// moves to i. This always yields a permutation of 0..size-1, for example [0] then [1,0]
		// then [1,2,0].
		for (int i = 1; i < size; i++) {
			int newIndex = rand.nextInt(i + 1);
			shuffled[i] = shuffled[newIndex];
			shuffled[newIndex] = i;
		}
	}

	/**
	 * mark this question with a star
	 */
	public void setMarked(boolean marked) {
		if (marked) {
			flags[position] |= 4;
		} else {
			flags[position] &= ~4;
		}
	}

	/**
	 * can go backward?
	 */
	public boolean hasPrevious() {
		return position > 0;
	}

	/**
	 * Marks this question once it has been answered.
	 */
	public void setAnswer(boolean ans) {
		// Setting one bit and clearing the other keeps right and wrong mutually exclusive. The
		// marked bit (4) is left as it is.
		flags[position] |= ans ? 1 : 2;
		flags[position] &= ~(ans ? 2 : 1);
	}

	/**
	 * can go forward?
	 */
	public boolean hasNext() {
		return position < size - 1;
	}

	/**
	 * return our cursor question
	 */
	public int getCurrent() {
		// position counts steps. With shuffle on, it is mapped through shuffled to the question
		// index.
		if (shuffle) {
			return shuffled[position];
		} else {
			return position;
		}
	}

	/**
	 * Tries to go to previous question.
	 * 
	 * hasPrevious() should be called first. If hasPrevious() returns 'false'
	 * this function will probably break
	 * 
	 * @return the index for the previous question
	 */
	public int previous() {
		Assert.assertTrue(hasPrevious());
		if (shuffle) {
			return shuffled[--position];
		} else {
			return --position;
		}
	}

	/**
	 * Tries to go to the next question.
	 * 
	 * hasNext() should be called first. If hasNext() returns 'false' this
	 * function will probably break
	 * 
	 * @return the index for the next question
	 */
	public int next() {
		Assert.assertTrue(hasNext());
		if (shuffle) {
			return shuffled[++position];
		} else {
			return ++position;
		}
	}

	/**
	 * try answer correct?
	 */
	public boolean isRight() {
		return (flags[position] & 1) != 0;
	}

	/**
	 * try answer wrong?
	 */
	public boolean isWrong() {
		return (flags[position] & 2) != 0;
	}

	/**
	 * is this question marked?
	 */
	public boolean isMarked() {
		return (flags[position] & 4) != 0;
	}

	/** 
	 * get total number of questions
	 * */
	public int getSize() {
		return size;
	}

	/** 
	 * get number of answered correct 
	 * */
	public int getRightCount() {
		// Counts all questions, including ones never visited, whose flags stay 0.
		int right = 0;
		for (int i = 0; i < size; i++) {
			if ((flags[i] & 1) != 0) {
				right++;
			}
		}
		return right;
	}

	/** 
	 * get number of answered wrong 
	 * */
	public int getWrongCount() {
		int wrong = 0;
		for (int i = 0; i < size; i++) {
			if ((flags[i] & 2) != 0) {
				wrong++;
			}
		}
		return wrong;
	}
}

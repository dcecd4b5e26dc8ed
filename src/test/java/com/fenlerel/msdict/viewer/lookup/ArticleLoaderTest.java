package com.fenlerel.msdict.viewer.lookup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class ArticleLoaderTest {
    private static Calendar day(int year, int month, int date, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, date, hour, 0);
        return c;
    }

    @Test
    public void fixedWordOfTheDayWalksTheListDayByDay() {
        int first = ArticleLoader.chooseIndex(day(2024, Calendar.MARCH, 1, 0), 10, true);
        assertEquals((first + 1) % 10, ArticleLoader.chooseIndex(day(2024, Calendar.MARCH, 2, 0), 10, true));
        // the hour does not change the day's word
        assertEquals(first, ArticleLoader.chooseIndex(day(2024, Calendar.MARCH, 1, 23), 10, true));
    }

    @Test
    public void randomWordOfTheDayIsTheSameAllDayLong() {
        int morning = ArticleLoader.chooseIndex(day(2024, Calendar.MARCH, 1, 7), 1000, false);
        assertEquals(morning, ArticleLoader.chooseIndex(day(2024, Calendar.MARCH, 1, 22), 1000, false));
    }
}

/*
 * Static helpers: stopping an ExecutorService within a time limit, deleting a file tree, an
 * InputStream wrapper whose skip keeps skipping until the requested count is reached, and two day
 * counters over Calendar values. Both daysBetween overloads share one algorithm: they step a copy
 * of the start forward, first by whole years, then by months, then by single days, and add up the
 * days covered at each step.
 */
package com.evrerex.nation;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Blocks for up to two 60-second waits. shutdown() rejects new tasks and lets queued ones
     * finish. If they are not done in time, shutdownNow() interrupts them and the method waits
     * once more. If the caller is interrupted, running tasks are cancelled and the thread's
     * interrupt flag is set again, so the caller can still see the interrupt.
     */
    public static void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete() cannot remove a directory that still
        // has entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }

        }
        fileOrDirectory.delete();
    }

    public static void DeleteDatabaseFile() {
        File dir = new File("/data/data/com.evrerex.nation/databases");
        for (File file : dir.listFiles()) {
            String fileName = file.getName();
        }
    }

    public static class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream input) {
            super(input);
        }

        @Override
        public long skip(long n) throws IOException {
            // A single skip on the wrapped stream may skip fewer bytes than asked. The loop keeps
            // asking for the remainder and adds up the result. For example, n=1000 with calls
            // returning 512 and then 488 gives 1000. A call that returns 0 ends the loop, so at
            // end of stream the total so far is returned. A non-positive n returns 0.
            long m = 0L;
            while (m < n) {
                long skipped = in.skip(n - m);
                if (skipped == 0L) break;
                m += skipped;
            }
            return m;
        }
    }

    /**
     * Returns the number of days from startDate until now.
     */
    public static long daysBetween(Calendar startDate) {

        // The end point is the current time in the default time zone. The start is cloned so that
        // the add() calls below never change the caller's Calendar.
        Calendar dateTo = Calendar.getInstance();
        Calendar sDate = (Calendar) startDate.clone();
        Calendar endDate = (Calendar) dateTo.clone();
        long daysBetween = 0;

        int fromYear = sDate.get(Calendar.YEAR);
        int toYear = endDate.get(Calendar.YEAR);
        int fromMonth = sDate.get(Calendar.MONTH);
        int toMonth = endDate.get(Calendar.MONTH);
        // While the two dates are more than 12 months apart, the start is moved to 1 January of
        // the next year. It moves by a whole year if it is already on 1 January, otherwise by the
        // days left in its year. For example, 15 March of a 365-day year is day 74, so
        // 365+1-74=292 days are added, landing on 1 January.
        while ((toYear - fromYear) * 12 + (toMonth - fromMonth) > 12) {
            if (sDate.get(Calendar.MONTH) == Calendar.JANUARY &&
                    sDate.get(Calendar.DAY_OF_MONTH) == sDate.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                daysBetween = daysBetween + sDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                sDate.add(Calendar.YEAR, 1);
            } else {
                int n = sDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                int m = sDate.get(Calendar.DAY_OF_YEAR);
                sDate.add(Calendar.DAY_OF_YEAR, n + 1 - m);
                daysBetween = daysBetween + n + 1 - m;
            }
            fromYear = sDate.get(Calendar.YEAR);
        }

        // Each pass adds the days left in the current month and then the day of month reached
        // after add(). For example, 10 January gives 31-10=21, then 10 February adds 10, for 31
        // days in total.
        while ((toMonth - fromMonth) % 12 > 1) {
            // add() keeps the day of month where it can and else takes the next month's last day.
            daysBetween = daysBetween + sDate.getActualMaximum(Calendar.DAY_OF_MONTH) - sDate.get(Calendar.DAY_OF_MONTH);
            sDate.add(Calendar.MONTH, 1);
            daysBetween = daysBetween + sDate.get(Calendar.DAY_OF_MONTH);
            fromMonth = sDate.get(Calendar.MONTH);
        }
        // Whole days are added until the start is no longer before the end. Because the Calendars
        // include the time of day, a start at 09:00 and an end at 18:00 on the same day still
        // count as 1.
        while (sDate.before(endDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween = daysBetween + 1;
        }
        return daysBetween;
    }

    /**
     * Same steps as the overload above, but it measures up to the given end date instead of the
     * current time. Both arguments are cloned, so the caller's Calendars are left unchanged.
     */
    public static long daysBetween(Calendar startDate, Calendar dateTo) {

        Calendar sDate = (Calendar) startDate.clone();
        Calendar endDate = (Calendar) dateTo.clone();
        long daysBetween = 0;

        int fromYear = sDate.get(Calendar.YEAR);
        int toYear = endDate.get(Calendar.YEAR);
        int fromMonth = sDate.get(Calendar.MONTH);
        int toMonth = endDate.get(Calendar.MONTH);
        while ((toYear - fromYear) * 12 + (toMonth - fromMonth) > 12) {
            if (sDate.get(Calendar.MONTH) == Calendar.JANUARY &&
                    sDate.get(Calendar.DAY_OF_MONTH) == sDate.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                daysBetween = daysBetween + sDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                sDate.add(Calendar.YEAR, 1);
            } else {
                int n = sDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                int m = sDate.get(Calendar.DAY_OF_YEAR);
                sDate.add(Calendar.DAY_OF_YEAR, n + 1 - m);
                daysBetween = daysBetween + n + 1 - m;
            }
            fromYear = sDate.get(Calendar.YEAR);
        }

        while ((toMonth - fromMonth) % 12 > 1) {
            daysBetween = daysBetween + sDate.getActualMaximum(Calendar.DAY_OF_MONTH) - sDate.get(Calendar.DAY_OF_MONTH);
            sDate.add(Calendar.MONTH, 1);
            daysBetween = daysBetween + sDate.get(Calendar.DAY_OF_MONTH);
            fromMonth = sDate.get(Calendar.MONTH);
        }
        while (sDate.before(endDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween = daysBetween + 1;
        }
        return daysBetween;
    }
}

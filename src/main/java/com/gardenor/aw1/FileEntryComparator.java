/*
 * Sorts FileEntry objects newest first by their modified date. When two names share their first 21
 * characters, an entry whose name continues with "_F" is dated instead by the timestamp in its own
 * name plus one second.
 */
package com.gardenor.aw1;

import android.util.Log;

import java.util.Comparator;
import java.util.Date;

public class FileEntryComparator implements Comparator {

	public int compareEntries(FileEntry a, FileEntry b) {
		Date x = a.modified;
		Date y = b.modified;
		// same recording name prefix: an "_F" file takes its time from the name, one second later
		if(a.fileName.substring(0, 21).equals(b.fileName.substring(0, 21)))
		{
			if((a.fileName.substring(21)).startsWith("_F"))
			{
				Log.d("ddddd","ddddddddddd1111111111111111===========================" + x);
				
				// Name positions 0-3 hold the year, 4-5 the month, 6-7 the day, 9-10 the hour,
				// 11-12 the minute and 13-14 the second; the deprecated Date constructor takes the
				// year minus 1900 and a zero-based month.
				String yearString = String.valueOf(Integer.parseInt(a.fileName.substring(0,4)) - 1900 );
				String monthString = a.fileName.substring(4,6);
				String dayString = a.fileName.substring(6,8);
				String hourString = a.fileName.substring(9,11);
				String minuteString = a.fileName.substring(11,13);
				int yearInt = Integer.parseInt(yearString);
				int monthInt = Integer.parseInt(monthString)-1;
				int dayInt = Integer.parseInt(dayString);
				int hourInt = Integer.parseInt(hourString);
				int minuteInt = Integer.parseInt(minuteString);
				// The added second can reach 60, which the lenient Date constructor rolls into the
				// next minute.
				int secondInt = Integer.parseInt(a.fileName.substring(13,15))+1;
				x = new Date(yearInt,monthInt,dayInt,hourInt,minuteInt,secondInt);
				Log.d("ddddd","ddddddddddd2222222222222222222===========================" + x);
			}
			else if((b.fileName.substring(21)).startsWith("_F"))
			{
				
				// Reached only when a is not an "_F" entry, so when both are, only a's date is
				// replaced.
				Log.d("ddddd","dddddddddddddeeeeeeeeeeee111111111==========================" + y);
				String yearString = String.valueOf(Integer.parseInt(b.fileName.substring(0,4)) - 1900 );
				String monthString = b.fileName.substring(4,6);
				String dayString = b.fileName.substring(6,8);
				String hourString = b.fileName.substring(9,11);
				String minuteString = b.fileName.substring(11,13);
				int yearInt = Integer.parseInt(yearString);
				int monthInt = Integer.parseInt(monthString)-1;
				int dayInt = Integer.parseInt(dayString);
				int hourInt = Integer.parseInt(hourString);
				int minuteInt = Integer.parseInt(minuteString);
				int secondInt = Integer.parseInt(b.fileName.substring(13,15))+1;
				y = new Date(yearInt,monthInt,dayInt,hourInt,minuteInt,secondInt);
				Log.d("ddddd","dddddddddddddeeeeeeeeeeee222222222222==========================" + y);
			}
		}
		// The arguments are reversed for descending order: when x is later than y, y.compareTo(x)
		// is negative and a sorts before b.
		return y.compareTo(x);
	}

	@Override
	public int compare(Object a, Object b) {
		return compareEntries((FileEntry) a, (FileEntry) b);
	}

}

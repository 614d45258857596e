/*
 * Checks that GameDate.toString writes the month abbreviation, pads day, hour and minute to two
 * digits and the year to four, so year 7 becomes 0007, and that copyFrom carries over every
 * printed field.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameDateTest {

	@Test
	public void toStringPadsFieldsAndCopyFromCopiesThem() {
		GameDate date = new GameDate(0, 0, 0, 0, 5);
		date.month = 1;
		date.day = 5;
		date.year = 7;
		date.hour = 3;
		assertEquals("JAN 05 0007 03:05", date.toString());
		date.year = 55;
		date.minute = 45;
		assertEquals("JAN 05 0055 03:45", date.toString());
		date.year = 885;
		date.hour = 12;
		date.minute = 9;
		assertEquals("JAN 05 0885 12:09", date.toString());
		date.day = 12;
		date.year = 2015;
		date.minute = 29;
		assertEquals("JAN 12 2015 12:29", date.toString());

		GameDate copy = new GameDate(0, 0, 0, 0, 0);
		copy.copyFrom(date);
		assertEquals("JAN 12 2015 12:29", copy.toString());
	}
}

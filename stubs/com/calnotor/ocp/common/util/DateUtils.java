// Stand-in for the maker's platform class com.calnotor.ocp.common.util.DateUtils (no registry serves it):
// parseDate and addDays come from commons-lang3; getDaysBetween is added.
package com.calnotor.ocp.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

	/** Calendar days from earlier to later, both ends counted: 2026-12-01 .. 2026-12-04 gives 4. */
	public static long getDaysBetween(Date later, Date earlier) {
		ZoneId zone = ZoneId.systemDefault();
		return ChronoUnit.DAYS.between(earlier.toInstant().atZone(zone).toLocalDate(),
				later.toInstant().atZone(zone).toLocalDate()) + 1;
	}
}

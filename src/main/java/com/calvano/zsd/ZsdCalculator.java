/*
 * Works out, for a given latitude and longitude, the days of the year when the noon sun stands
 * straight overhead and the clock time of that noon, and returns them as an HTML fragment.
 * getZsdDescription scans the year for the day whose solar declination is nearest the latitude. It
 * mirrors that day about day 172 to get the second day. Each day is turned into a clock time with
 * an equation-of-time series and the default zone's raw offset. calculateObliquity sets the bound:
 * beyond it the text instead gives the solstice noon time. Both branches end with the same
 * location line of degrees and kilometre distances.
 */
package com.calvano.zsd;

import android.content.res.Resources;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class ZsdCalculator {
    //Obliquity of the ecliptic in degrees for the current date
    private double calculateObliquity() {
        Calendar calendar = Calendar.getInstance();
        // Whole days since the Unix epoch, read from the device clock on each call; the cast
        // truncates, so any time within a day gives the same count.
        long whole_days = (long) (calendar.getTimeInMillis() / 86400000.0);
        // Adding the epoch's Julian date yields a value ending in .5, and ceil lifts it to the
        // next whole number, e.g. 20000 becomes 2460588.
        double start_day = Math.ceil(whole_days + 2440587.5);
        double T = (start_day - 2451545.0) / 3652500; //Time since J2000 in units of 10000 Julian years
        // Polynomial in T giving the obliquity in arcseconds; about 9131 days after J2000, T is
        // about 0.0025 and ep is about 84381.448 - 11.70 = 84369.75.
        double ep = 84381.448 - 4680.93 * T - 1.55 * T * T + 1999.25 * T * T * T;
        ep = ep - 51.38 * T * T * T * T - 249.67 * T * T * T * T * T;
        ep = ep - 39.05 * T * T * T * T * T * T + 7.12 * T * T * T * T * T * T * T;
        ep = ep + 27.87 * T * T * T * T * T * T * T * T + 5.79 * T * T * T * T * T * T * T * T * T;
        ep = ep + 2.45 * T * T * T * T * T * T * T * T * T * T;
        // Arcseconds to degrees: 84369.75 / 3600 is about 23.436.
        ep = ep / 3600;
        return ep;
    }

    /**
     * Returns HTML for a TextView, ending in both cases with the location line. It holds either
     * the two overhead-sun dates with their noon times, or a message plus the solstice noon time
     * when the latitude lies beyond the obliquity. Degrees are positive north and east.
     */
    public String getZsdDescription(double lat, double longitude, Resources resources) {

        String intro;
        // Raw offset in hours, which leaves out daylight saving, so a +5:30 zone gives 5.5.
        float timezoneOffset = (float) TimeZone.getDefault().getRawOffset() / (float) (3600 * 1000);

        // Standard-time short name of the zone, appended to every time shown.
        String tz = TimeZone.getDefault().getDisplayName(false, 0);
        float day = 0;
        // Starts at the fraction of the UTC day at which local clock noon falls, so each sample
        // below is taken at local noon; for 5.5 this is 6.5/24, about 0.271.
        day += (12 - timezoneOffset) / 24;
        double closestDay = 0;
        // Sentinel larger than any possible gap between declination and latitude.
        double smallestAngle = 100000;

        //Find the day of the year whose solar declination is closest to the latitude
        while (day < 366) {
            // Fractional year in radians for the sample day.
            double gamma = 2 * Math.PI / 365 * day;
            // Declination in radians from a short Fourier series in gamma.
            double declination = .006918 - .399912 * Math.cos(gamma) + .070257 * Math.sin(gamma) - .006758 * Math.cos(2 * gamma) + .000907 * Math.sin(2 * gamma) - .002697 * Math.cos(3 * gamma) + .00148 * Math.sin(3 * gamma);
            double declnAngle = declination * (180 / Math.PI);
            //angleOfSun is solar angle from the vertical at noon.
            double angleOfSun = declnAngle - lat;
            // Strict less-than keeps the earliest sample on ties; only one day is kept for the
            // whole year, and the second crossing is derived later.
            if (abs(angleOfSun) < smallestAngle) {
                smallestAngle = abs(angleOfSun);
                closestDay = day;
            }
            day++;
        }

        //This problem can't be solved if abs(lat) > obliquity of the earth
        double obliquity = calculateObliquity();
        // With the obliquity near 23.44 degrees, a latitude of 30 takes this branch and 20 does
        // not; closestDay is not used here.
        if (abs(lat) > obliquity) {
            if (lat > 0) {
                intro = resources.getString(R.string.no_zsd_north);
            }
            else {
                intro = resources.getString(R.string.no_zsd_south);
            }

            //time of solar noon on the solstice when the sun is highest
            double solsticeDay;
            if (lat > 0) {
                // Day 172 also serves as the pivot for the mirroring in the other branch.
                solsticeDay = 172;
            }
            else {
                solsticeDay = 355;
            }
            double gamma = 2 * PI / 365 * solsticeDay;
            // Series gives the equation of time in radians; the 229.18 below is 1440/(2*pi),
            // turning it into minutes.
            double eqn_of_time = .0000750 + .001868 * cos(gamma) - .032077 * sin(gamma) - .014615 * cos(2 * gamma) - .040849 * sin(2 * gamma);
            eqn_of_time *= 229.18; //Equation of time is in minutes
            // Shifts clock noon by the gap between the zone meridian and the location, at 15
            // degrees per hour, and by the equation of time. With offset 5.5, longitude 77.2 and
            // -1.5 minutes: 60*(5.5-5.1467) = 21.2, and 21.2+1.5 = 22.7 minutes, so noonTime is
            // about 12.378.
            double noonTime = 12 + (60 * (timezoneOffset - longitude / 15) - eqn_of_time) / 60; //It is in hours
            // Rounded to whole minutes first, so 59.6 minutes past an hour carries into the next.
            long hour = Math.round(noonTime * 60) / 60;
            // 12.378 hours is 742.7 minutes, which rounds to 743, giving hour 12 and minute 23.
            long minute = Math.round(noonTime * 60) % 60;

            // Minutes below 10 get a leading zero so 12:05 is not shown as 12:5.
            intro = intro + hour + ":" + (minute < 10 ? "0" + minute : minute) + " " + tz;
        } else {
            int firstZenithDay;
            int secondZenithDay;
            // Which side of day 172 the found crossing lies on decides whether it is the first or
            // second date; the other is its reflection about day 172.
            if (closestDay < 172) {
                //Day numbers assume a 365-day year, so shift by a day in leap years
                if (Calendar.getInstance().get(Calendar.YEAR) % 4 == 0) ++closestDay;
                Log.d("ZSDCalc", "Minima found BEFORE summer solstice. Generating other symmetric minima");
                // closestDay still carries the fraction from the noon start, and the int cast
                // drops it. In a non-leap year, closestDay 104.27 gives firstZenithDay 103 and
                // secondZenithDay (int)239.73 = 239, both zero-based.
                firstZenithDay = (int) (closestDay - 1);
                secondZenithDay = (int) (172 - closestDay + 172);
            } else {
                if (Calendar.getInstance().get(Calendar.YEAR) % 4 == 0) ++closestDay;
                Log.d("ZSDCalc", "Minima found AFTER summer solstice. Generating other symmetric minima");
                secondZenithDay = (int) (closestDay - 1);
                // For a crossing after the solstice in a non-leap year, closestDay 240.27 gives
                // secondZenithDay 239 and firstZenithDay (int)103.73 = 103.
                firstZenithDay = (int) (172 - (closestDay - 172));
            }

            // Offsets each day number by minus the zone offset as a fraction of a day, -0.229 for
            // 5.5 hours, before its equation of time is computed.
            float dayFraction = -timezoneOffset / 24;
            Calendar calendar;
            // Minutes between clock noon and solar noon from longitude alone, 21.2 for offset 5.5
            // and longitude 77.2; shared by both dates.
            double solarTimeOffset = 60 * (timezoneOffset - longitude / 15);

            double gammaA = 2 * PI / 365 * (firstZenithDay + dayFraction);
            double eqnOfTimeA = (.0000750 + .001868 * cos(gammaA) - .032077 * sin(gammaA) - .014615 * cos(2 * gammaA) - .040849 * sin(2 * gammaA)) * 229.18;
            // Same noon formula as the solstice branch, applied to the first date.
            double noonTimeA = 12 + (solarTimeOffset - eqnOfTimeA) / 60;
            long hourA = Math.round(noonTimeA * 60) / 60;
            long minuteA = Math.round(noonTimeA * 60) % 60;

            double gammaB = 2 * PI / 365 * (secondZenithDay + dayFraction);
            double eqnOfTimeB = (.0000750 + .001868 * cos(gammaB) - .032077 * sin(gammaB) - .014615 * cos(2 * gammaB) - .040849 * sin(2 * gammaB)) * 229.18;
            double noonTimeB = 12 + (solarTimeOffset - eqnOfTimeB) / 60;
            long hourB = Math.round(noonTimeB * 60) / 60;
            long minuteB = Math.round(noonTimeB * 60) % 60;
            String timeA = "" + hourA + ":" + (minuteA < 10 ? "0" + minuteA : minuteA) + " " + tz;
            String timeB = "" + hourB + ":" + (minuteB < 10 ? "0" + minuteB : minuteB) + " " + tz;
            // Each calendar starts in the current year; setting DAY_OF_YEAR to the zero-based
            // number plus one makes it that year's date, e.g. 103 becomes day 104.
            calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_YEAR, firstZenithDay+1);
            calendar2.set(Calendar.DAY_OF_YEAR, secondZenithDay+1);

            // Both dates are formatted as day and short month in the default locale and set in
            // bold, each followed by its noon time.
            intro = resources.getString(R.string.app_name) + " <br><br><b>" + new SimpleDateFormat("dd MMM").format(calendar.getTime()) + "</b>  " + timeA + "<br> " + "<b>" + new SimpleDateFormat("dd  MMM").format(calendar2.getTime()) + "</b>  " + timeB;
        }

        DecimalFormat decimalFormat = new DecimalFormat();
        // At most two decimals, with the default locale's separators.
        decimalFormat.setMaximumFractionDigits(2);
        String latitude = decimalFormat.format(lat);
        String dist_from_equator = resources.getString(R.string.from_equator);

        String separator = "</small><br> <small>";
        // Distances use 111 km per degree of latitude, so 13.08 degrees prints as 1451.88.
        String location_line = "<br><br><small><b>" + latitude + "\u00B0</b>, " + decimalFormat.format(longitude) + "\u00B0" + separator + dist_from_equator + " : " + decimalFormat.format(lat * 111) + " " + resources.getString(R.string.km) + " </small>";
        String tropics;
        // Distance to the tropic of the same hemisphere: obliquity minus latitude in the north,
        // obliquity plus latitude in the south, e.g. (23.436 - 13.08) * 111 is about 1149.52 km.
        if (lat > 0) {
            tropics = resources.getString(R.string.from_cancer);
            location_line += "<br><small>" + tropics + " : " + decimalFormat.format((obliquity - lat) * (111)) + " " + resources.getString(R.string.km) + " </small>";
        } else {
            tropics = resources.getString(R.string.from_capricorn);
            location_line += "<br><small>" + tropics + " : " + decimalFormat.format((obliquity + lat) * 111) + " " + resources.getString(R.string.km) + " </small>";
        }
        intro = intro + location_line;
        return intro;
    }
}

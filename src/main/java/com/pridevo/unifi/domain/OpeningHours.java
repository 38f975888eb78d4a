package com.pridevo.unifi.domain;

import java.util.List;

/**
 * Opening hours of a place, in the shape of Google Places: one period per opening, each opening
 * at open.day (0 = Sunday) and open.time ("HHmm"); a missing close means open around the clock.
 */
public class OpeningHours {
    public boolean openNow;

    public List<Period> periods;

    public static class Period {
        public Time open;

        public Time close;
    }

    public static class Time {
        public int day;

        public String time;
    }
}

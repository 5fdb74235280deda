/*
 * Checks how PeriodHelper cuts a date range into calendar-aligned periods and how it titles them.
 * The period length in months comes from the period_months integer resource. Dates are yyyymmdd
 * ints, and each period's end is the next one's begin. withPeriodMonths swaps that resource
 * through a wrapped Context, so a helper can be built for each period length.
 */
package ru.solnonix.kiosk.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.Period;

@RunWith(RobolectricTestRunner.class)
public class PeriodsTest {

    @Test
    public void storedParamsGiveYearPeriodsWithOldItems() {
        Context context = RuntimeEnvironment.getApplication();
        LocalDataStore store = LocalDataStore.getInstance(context);
        // Stores a range from 20240210 to 20251120 under an id of its own. With both flags true,
        // the expected list gains a period from 0 ahead of the years 2024 and 2025.
        store.storeParams("periods-test", 20240210, 20251120, true, true);

        List<Period> periods = store.getPeriods("periods-test");
        assertEquals("[0-20240101, 20240101-20250101, 20250101-20260101]", periods.toString());
        assertEquals("[Архив, 2024 год, 2025 год]", titles(new PeriodHelper(context), periods));
    }

    @Test
    public void monthPeriodsCrossTheYearsEnd() {
        PeriodHelper helper = new PeriodHelper(withPeriodMonths(1));
        // Month periods start on the first of the month holding 20251115 and end with the month
        // holding 20260205. That gives four periods running across the year boundary.
        List<Period> periods = helper.createPeriods(20251115, 20260205, false);
        assertEquals("[20251101-20251201, 20251201-20260101, 20260101-20260201, 20260201-20260301]", periods.toString());
        assertEquals("[Ноябрь 2025, Декабрь 2025, Январь 2026, Февраль 2026]", titles(helper, periods));
    }

    @Test
    public void quarterAndTwoYearPeriods() {
        PeriodHelper quarters = new PeriodHelper(withPeriodMonths(3));
        // 20251115 falls in the quarter that begins 20251001. The end, 20260101, is itself a
        // quarter's begin, and that quarter is still included, so there are two periods.
        List<Period> periods = quarters.createPeriods(20251115, 20260101, false);
        assertEquals("[20251001-20260101, 20260101-20260401]", periods.toString());
        assertEquals("[Окт–Дек 2025, Янв–Мар 2026]", titles(quarters, periods));

        PeriodHelper twoYears = new PeriodHelper(withPeriodMonths(24));
        // With 24 months, the single date 20250301 gives the one two-year period
        // 20250101-20270101.
        periods = twoYears.createPeriods(20250301, 20250301, false);
        assertEquals("[20250101-20270101]", periods.toString());
        assertEquals("[2025–2026 годы]", titles(twoYears, periods));
    }

    /**
     * Five months don't divide twelve, so the constructor refuses this length.
     */
    @Test(expected = IllegalArgumentException.class)
    public void periodThatDoesNotDivideTheYearIsRefused() {
        new PeriodHelper(withPeriodMonths(5));
    }

    private static String titles(PeriodHelper helper, List<Period> periods) {
        List<String> res = new ArrayList<>();
        for (Period p : periods) res.add(helper.getPeriodTitle(p));
        return res.toString();
    }

    @SuppressWarnings("deprecation")
    private static Context withPeriodMonths(final int months) {
        final Context base = RuntimeEnvironment.getApplication();
        final Resources res = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration()) {
            @Override
            public int getInteger(int id) {
                return id == R.integer.period_months ? months : super.getInteger(id);
            }
        };
        // The wrapper hands out the overriding Resources, while the rest of the Context stays the
        // application's.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }
}

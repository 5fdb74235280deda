package ru.solnonix.kiosk.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.util.KioskDateUtils;

/**
 * Класс, генерирующий периоды выпусков (в том числе период старых выпусков)
 * и составляющий их названия.
 * <br><br>
 * Если в конфиге прописано положительное число месяцев в периоде,
 * то оно должно делиться на 12 либо 12 должно делиться на него.
 */
public class PeriodHelper {
	private final Context mContext;

	/*
	 * Названия месяцев в именительном падеже, полные и сокращённые.
	 */
	private final String[] mMonthNames;
	private final String[] mMonthNamesShort;

	/**
	 * Конечная дата периода старых выпусков
	 * либо 0, если такой период не нужен.
	 */
	private final int mOldItemsEndDate;

	/**
	 * Длина периода: в годах, если период измеряется годами, иначе в месяцах;
	 * 0, если периоды отключены.
	 */
	private final int mPeriodLength;

	/**
	 * Измеряется ли период целыми годами.
	 */
	private final boolean mPeriodIsYear;

	/**
	 * Включено ли разбиение на периоды.
	 */
	private final boolean mPeriodsEnabled;

	public PeriodHelper(@NonNull Context context) {
		if (context == null) { throw new NullPointerException("context"); }

		mContext = context;
		mMonthNames = context.getResources().getStringArray(R.array.months_nominative);
		mMonthNamesShort = context.getResources().getStringArray(R.array.months_nominative_short);
		// A value of 0 or less means no period for old items is created.
		mOldItemsEndDate = context.getResources().getInteger(R.integer.old_items_end_date);

		// For example, 24 gives two-year periods, 3 gives quarters, 0 or less turns periods off,
		// and 5 throws.
		int periodMonths = context.getResources().getInteger(R.integer.period_months);

		if (periodMonths <= 0) {
			mPeriodsEnabled = false;
			mPeriodLength = 0;
			mPeriodIsYear = false;
		} else if (periodMonths % 12 == 0) {
			mPeriodsEnabled = true;
			mPeriodLength = periodMonths / 12;
			mPeriodIsYear = true;
		} else if (12 % periodMonths == 0) {
			mPeriodsEnabled = true;
			mPeriodLength = periodMonths;
			mPeriodIsYear = false;
		} else {
			throw new IllegalArgumentException("There must be whole number of periods in the year");
		}
	}

	// ---

	public boolean arePeriodsEnabled() {
		return mPeriodsEnabled;
	}

	/**
	 * @throws NullPointerException если <code>period == null</code>
	 */
	@NonNull
	public String getPeriodTitle(@NonNull Period period) {
		if (period == null) { throw new NullPointerException("period"); }

		String title;

		if (period.isOldItemsPeriod()) {
			title = mContext.getString(R.string.calendar_old);
		} else if (mPeriodIsYear && mPeriodLength == 1) {
			title = mContext.getString(R.string.tmpl_period_year,
					KioskDateUtils.year(period.getDateStart()));
		} else if (mPeriodIsYear) {
			title = mContext.getString(R.string.tmpl_period_years,
					KioskDateUtils.year(period.getDateStart()),
					KioskDateUtils.year(period.getDateStart()) + mPeriodLength - 1);
		} else if (mPeriodLength == 1) {
			title = mContext.getString(R.string.tmpl_period_month,
					mMonthNames[KioskDateUtils.month(period.getDateStart()) - 1],
					KioskDateUtils.year(period.getDateStart()));
		} else {
			final int startMonth = KioskDateUtils.month(period.getDateStart());
			// The start month is aligned to a multiple of mPeriodLength, and 12 divides evenly by
			// it, so endMonth never passes 12. For example, length 3 starting in October ends in
			// December.
			final int endMonth = startMonth + mPeriodLength - 1;
			title = mContext.getString(R.string.tmpl_period_months,
					mMonthNamesShort[startMonth - 1],
					mMonthNamesShort[endMonth - 1],
					KioskDateUtils.year(period.getDateStart()));
		}

		return title;
	}

	// ---

	/**
	 * @return начало периода, в который попадает <code>date</code>
	 * @see #createPeriods(int, int, boolean)
	 */
	private int adjustDate(int date) {
		if (mPeriodIsYear) {
			// Years are rounded only to their own January. With multi-year periods, the first
			// period starts in the first item's year.
			return KioskDateUtils.roundToYear(date);
		} else {
			final int monthIdx = KioskDateUtils.month(date) - 1;
			// For example, August is index 7; with length 3 this gives 7 - 1 = 6, so the period
			// starts on the first of July.
			return KioskDateUtils.roundToMonth(KioskDateUtils.setMonth(date, (monthIdx - monthIdx % mPeriodLength) + 1));
		}
	}

	/**
	 * @return {@link #adjustDate(int) adjustDate(date)}, сдвинутую на длину периода
	 * @see #createPeriods(int, int, boolean)
	 */
	private int nextPeriodStart(int date) {
		return mPeriodIsYear ?
				KioskDateUtils.addYears(adjustDate(date), mPeriodLength) :
				KioskDateUtils.addMonths(adjustDate(date), mPeriodLength);
	}

	/**
	 * Returns null when periods are disabled. Otherwise the optional old-items period comes first,
	 * then consecutive periods from the first item's period start until a start passes the last
	 * date.
	 */
	public List<Period> createPeriods(int firstItemPublicationDate, int lastItemPublicationDate,
									  boolean hasOldItems)
	{
		List<Period> res;

		if (!mPeriodsEnabled) {
			res = null;
		} else {
			res = new ArrayList<Period>();

			if (mOldItemsEndDate > 0 && hasOldItems) {
				res.add(new Period(0, mOldItemsEndDate));
			}

			int s = adjustDate(firstItemPublicationDate);
			int e = nextPeriodStart(s);

			// If the first date is after the last date, no regular periods are added.
			while (s <= lastItemPublicationDate) {
				res.add(new Period(s, e));
				s = e;
				e = nextPeriodStart(s);
			}
		}

		return res;
	}
}

/*
 * Pairs a subscription with an activation time in milliseconds and derives begin and end times
 * from them on first request, caching each in an AtomicReference. The begin time comes from
 * setting a calendar to the activation time and letting the subscription adjust it. The end time
 * adds the subscription's duration as calendar months to the begin time, so getEndDate calls
 * getBeginDate first. Both calculations share one static Calendar and lock on it.
 */
package ru.solnonix.kiosk.data;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

// Действующая подписка: карта подписки-дата активации
@Value
@EqualsAndHashCode
public final class ActiveSubscription {
    @NonNull
    private final Subscription subscription;
    private final long activationDate;
    // Даты начала и окончания вычисляются лениво при первом обращении
    private final AtomicReference<Object> beginDate = new AtomicReference<>();
    private final AtomicReference<Object> endDate = new AtomicReference<>();

    /**
     * Shared by every instance; Calendar is mutable and not thread-safe, so each use holds its
     * monitor for the whole set-modify-read sequence.
     */
    private final static Calendar sCal = Calendar.getInstance();

    private static long calcBeginDate(@NonNull Subscription subscription, long activationDate) {
        synchronized (sCal) {
            sCal.setTimeInMillis(activationDate);
            subscription.adjustDate(sCal);
            return sCal.getTimeInMillis();
        }
    }

    private static long calcEndDate(long beginDate, int durationMonths) {
        synchronized (sCal) {
            sCal.setTimeInMillis(beginDate);
            sCal.add(Calendar.MONTH, durationMonths);
            return sCal.getTimeInMillis();
        }
    }

    public long getBeginDate() {
        Object value = beginDate.get();
        if (value == null) {
            // Double-checked: the value is read again under the lock so concurrent first callers
            // compute it only once.
            synchronized (beginDate) {
                value = beginDate.get();
                if (value == null) {
                    long actualValue = calcBeginDate(subscription, activationDate);
                    value = actualValue;
                    beginDate.set(value);
                }
            }
        }
        return (Long) value;
    }

    public long getEndDate() {
        Object value = endDate.get();
        if (value == null) {
            synchronized (endDate) {
                value = endDate.get();
                if (value == null) {
                    // Calendar.add clamps the day of month, for example a begin on January 31 plus
                    // one month ends on the last day of February.
                    long actualValue = calcEndDate(getBeginDate(), subscription.getDuration());
                    value = actualValue;
                    endDate.set(value);
                }
            }
        }
        return (Long) value;
    }
}

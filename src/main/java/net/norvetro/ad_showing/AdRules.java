/*
 * Stateless static rules for when an ad may show or hide and which placements may share the
 * screen. The time helpers return -1 for "does not apply" and otherwise a wait clamped at zero.
 * Every method rejects a null argument with a NullPointerException naming it.
 */
package net.norvetro.ad_showing;

import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.data.Advertisement;
import net.norvetro.data.AppSection;
import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;
import net.norvetro.data.TriggerToHide;
import net.norvetro.data.TriggerToShow;
import net.norvetro.data.places.PlaceSide;
import net.norvetro.data.places.PlaceSticky;

public class AdRules {

    public static long getCooldownRemaining(@NonNull Advertisement adv, @NonNull String triggerKey, int triggerCount, long curTime) {
        if (adv == null)
            throw new NullPointerException("adv");
        if (triggerKey == null)
            throw new NullPointerException("triggerKey");

        TriggerToShow cooldown = (TriggerToShow) adv.getTriggersToShow().get(triggerKey);
        // Returns -1 if the ad has no show trigger for the key or its count is not yet reached.
        // Otherwise it returns delay minus curTime, floored at 0. Example: count 2, triggerCount
        // 2, delay 5000, curTime 3000 gives 2000; with triggerCount 1 it gives -1.
        return (cooldown == null || cooldown.getCount() > triggerCount)? -1: Math.max(0, cooldown.getDelay() - curTime);
    }

    @Nullable
    public static Advertisement findAdById(@NonNull Iterable<Advertisement> haystack, @NonNull String id) {
        if (haystack == null)
            throw new NullPointerException("haystack");
        if (id == null)
            throw new NullPointerException("id");

        // Returns the first ad whose id equals the given one; an ad with a null id never matches.
        for (Advertisement ad : haystack)
            if (id.equals(ad.getId()))
                return ad;

        return null;
    }

    public static long getStartingTime(@NonNull Advertisement adv, long curTime) {
        if (adv == null)
            throw new NullPointerException("adv");

        Long startTime = adv.getShowAfterWaitingMillis();
        // A null value means no start limit (-1). Example: 10000 with curTime 4000 gives 6000; a
        // time already passed gives 0.
        return startTime == null? -1: Math.max(0, startTime - curTime);
    }

    public static long getTriggerWait(@NonNull Advertisement adv, long curTime, @NonNull String triggerKey, int triggerCount, long runStartTime) {
        if (adv == null)
            throw new NullPointerException("adv");
        if (triggerKey == null)
            throw new NullPointerException("triggerKey");

        TriggerToHide trigger = (TriggerToHide)adv.getTriggersToHide().get(triggerKey);

        // Before the run has started, no hide trigger applies.
        if (curTime < runStartTime)
            return -1;


        // A hide trigger whose count is reached hides at once (0); otherwise -1.
        if (trigger != null && trigger.getCount() <= triggerCount)
            return 0;
        else
            return -1;
    }

    public static boolean isAdRunnerInSection(@NonNull AdRunner adRunner, @NonNull AppSection section)
    {
        if (adRunner == null)
            throw new NullPointerException("adRunner");
        if (section == null)
            throw new NullPointerException("section");

        // Returns true if any section listed by the ad matches; an empty list gives false.
        for (String configSection : adRunner.getAd().getSections())
            if (section.matchesSection(configSection))
                return true;

        return false;
    }

    public static boolean canCoexist(@NonNull Place a, @NonNull Place b) {
        if (a == null)
            throw new NullPointerException("a");
        if (b == null)
            throw new NullPointerException("b");

        // Symmetric: the two places coexist only when neither blocks the other.
        return !canBlock(a, b) && !canBlock(b, a);
    }

    public static long getTimeUntilEnd(@NonNull Advertisement adv, long startTime) {
        if (adv == null)
            throw new NullPointerException("adv");

        Long expirationTime = adv.getHideAfterShowingMillis();
        // Subtracts the given startTime from the hide value and floors at 0; a null value gives
        // -1.
        return expirationTime == null? -1: Math.max(0, expirationTime - startTime);
    }

    public static boolean canBlock(@NonNull Place who, @NonNull Place whom) {
        boolean blocks;

        if (who == null)
            throw new NullPointerException("who");
        if (whom == null)
            throw new NullPointerException("whom");

        // EXPANDED blocks everything, and FULLSCREEN blocks all but EXPANDED. STICKY and STATIC
        // block nothing. SIDE blocks another SIDE and, with exceptions, STICKY. Any other type
        // throws IllegalArgumentException.
        if (who.getPlaceType() == PlaceType.EXPANDED)
            blocks = true;
        else if (who.getPlaceType() == PlaceType.FULLSCREEN)
            blocks = whom.getPlaceType() != PlaceType.EXPANDED;

        else if (who.getPlaceType() == PlaceType.STICKY || who.getPlaceType() == PlaceType.STATIC)
            blocks = false;

        else if (who.getPlaceType() == PlaceType.SIDE) {
            if (whom.getPlaceType() == PlaceType.SIDE) {
                blocks = true;
            } else if (whom.getPlaceType() == PlaceType.STICKY) {
                // The casts rely on a SIDE place being a PlaceSide and a STICKY place being a
                // PlaceSticky.
                PlaceSide.Side side = ((PlaceSide)who).getSide();
                PlaceSticky.StickType stickType = ((PlaceSticky)whom).getStickType();
                // A side blocks a sticky place except a TOP side with an END stick or a BOTTOM
                // side with a BEGIN stick. Example: TOP with BEGIN blocks, TOP with END coexists.
                blocks = (side != PlaceSide.Side.TOP || stickType != PlaceSticky.StickType.END) &&
                         (side != PlaceSide.Side.BOTTOM || stickType != PlaceSticky.StickType.BEGIN);
            } else
                blocks = false;
        }

        else
            throw new IllegalArgumentException();

        return blocks;
    }


}
